package com.galvedex.model.billing;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import com.galvedex.model.Invoice;

/**
 * Ledger entry of a posted invoice. Creating it books the invoice on the statement: the invoice
 * amount is added to the final charges and its raw amount, discount and tax to the totals.
 */
@Entity
@DiscriminatorValue("DEBIT")
public class SalesLedgerDebitRecord extends SalesLedgerRecord {

    private static final long serialVersionUID = 1L;

    protected SalesLedgerDebitRecord() {
    }

    /**
     * Books the invoice on the statement and appends this entry to its ledger. Subscription and
     * renewal invoices count as subscription charges, close-out invoices as utility charges; a
     * debit note only raises the final charges.
     */
    public SalesLedgerDebitRecord(AccountStatement accountStatement, Invoice invoice, String memo) {
        setInvoice(invoice);
        // Other invoice types add nothing to the subscription or utility charges.
        if (invoice.getType() == Invoice.Type.Subscription || invoice.getType() == Invoice.Type.Renewal) {
            accountStatement.setSubscriptionCharges(nz(accountStatement.getSubscriptionCharges()).add(
                    nz(invoice.getRawAmount())));
        } else if (invoice.getType() == Invoice.Type.CloseOut) {
            accountStatement.setUtilityCharges(nz(accountStatement.getUtilityCharges()).add(nz(invoice.getRawAmount())));
        }
        // A debit note adds neither discount nor tax.
        if (invoice.getType() != Invoice.Type.DebitNote) {
            accountStatement.setDiscounts(nz(accountStatement.getDiscounts()).add(nz(invoice.getDiscountAmount())));
            accountStatement.setTaxes(nz(accountStatement.getTaxes()).add(nz(invoice.getTaxAmount())));
        }
        // Must come before book(), which reads the final charges. Final charges of 70 plus a 50
        // invoice give 120 and a balance of -120.
        accountStatement.setFinalCharges(nz(accountStatement.getFinalCharges()).add(nz(invoice.getAmount())));
        book(accountStatement, Type.INVOICE, invoice.getAmount(), memo);
    }
}
