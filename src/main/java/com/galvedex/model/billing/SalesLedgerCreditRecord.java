package com.galvedex.model.billing;

import java.math.BigDecimal;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Ledger entry of a payment or credit. Creating it books the amount on the statement: it is
 * added to the credits and taken off the final charges.
 */
@Entity
@DiscriminatorValue("CREDIT")
public class SalesLedgerCreditRecord extends SalesLedgerRecord {

    private static final long serialVersionUID = 1L;

    protected SalesLedgerCreditRecord() {
    }

    /** Books the credit on the statement and appends this entry to its ledger. */
    public SalesLedgerCreditRecord(BigDecimal amount, AccountStatement accountStatement, Type type, String memo,
            PaymentTransaction paymentTransaction) {
        // A null amount or total counts as zero. The final charges must be lowered before book()
        // derives the balance: final charges of 100 and a credit of 30 leave 70 and a balance of
        // -70.
        accountStatement.setCredits(nz(accountStatement.getCredits()).add(nz(amount)));
        accountStatement.setFinalCharges(nz(accountStatement.getFinalCharges()).subtract(nz(amount)));
        setPaymentTransaction(paymentTransaction);
        book(accountStatement, type, amount, memo);
    }
}
