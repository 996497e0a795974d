/*
 * Turns a gateway payment transaction into the PaymentTransaction element of the daily payment
 * failure export, nesting the transaction's tenant as a Tenant element.
 */
package com.pelvaro.cpbm.billing.export.transform.model;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;

/**
 * Export form of a payment gateway transaction with its tenant.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PaymentTransaction {

    /**
     * Not marked required, unlike Tenant and State, so a transaction without a gateway id is
     * written with this element left out.
     */
    @XmlElement(name = "TransactionId")
    private String transactionId;
    @XmlElement(name = "Tenant", required = true)
    private Tenant tenant;
    @XmlElement(name = "State", required = true)
    private String state;
    @XmlElement(name = "Amount")
    private BigDecimal amount;
    @XmlElement(name = "Memo")
    private String memo;
    @XmlElement(name = "CreatedAt")
    @XmlSchemaType(name = "dateTime")
    private Date createdAt;

    // JAXB needs this no-argument constructor.
    public PaymentTransaction() {

    }

    // Throws NullPointerException if the transaction has no tenant or state.
    public PaymentTransaction(com.galvedex.model.billing.PaymentTransaction transaction) {
        this.transactionId = transaction.getTransactionId();
        this.tenant = new Tenant(transaction.getTenant());
        // State holds the source enum constant's name, so the exported text follows the constant
        // names.
        this.state = transaction.getState().name();
        this.amount = transaction.getAmount();
        this.memo = transaction.getMemo();
        this.createdAt = transaction.getCreatedAt();
    }

}
