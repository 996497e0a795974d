package com.pelvaro.cpbm.billing.export.transform.model;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;

/**
 * Export form of a payment or credit ledger entry with its tenant.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SalesLedgerCreditRecord {

    @XmlElement(name = "Uuid", required = true)
    private String uuid;
    @XmlElement(name = "Tenant", required = true)
    private Tenant tenant;
    @XmlElement(name = "Type", required = true)
    private String type;
    @XmlElement(name = "Amount")
    private BigDecimal amount;
    @XmlElement(name = "Balance")
    private BigDecimal balance;
    @XmlElement(name = "Memo")
    private String memo;
    @XmlElement(name = "CreatedAt")
    @XmlSchemaType(name = "dateTime")
    private Date createdAt;
    // Set only for entries made by a payment.
    @XmlElement(name = "TransactionId")
    private String transactionId;

    // JAXB needs this no-argument constructor.
    public SalesLedgerCreditRecord() {

    }

    // Throws NullPointerException if the record has no tenant or type.
    public SalesLedgerCreditRecord(com.galvedex.model.billing.SalesLedgerCreditRecord record) {
        this.uuid = record.getUuid();
        this.tenant = new Tenant(record.getTenant());
        // The enum constant's name, so renaming a constant changes the exported text.
        this.type = record.getType().name();
        // Amount comes from the transaction amount and Balance from the balance amount.
        this.amount = record.getTransactionAmount();
        this.balance = record.getBalanceAmount();
        this.memo = record.getMemo();
        this.createdAt = record.getCreatedAt();
        // Entries without a payment transaction leave TransactionId null and its element out.
        if (record.getPaymentTransaction() != null) {
            this.transactionId = record.getPaymentTransaction().getTransactionId();
        }
    }

}
