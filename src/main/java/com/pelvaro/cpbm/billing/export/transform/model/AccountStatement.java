/*
 * Turns one billing account statement into the element written under DailyAccountStatements. The
 * converting constructor reads every value from the source once and keeps it, while the empty
 * constructor leaves every field null for JAXB to fill when reading. With field access the element
 * names come from the field annotations alone, so renaming a field changes nothing in the output,
 * but changing a name attribute does.
 */
package com.pelvaro.cpbm.billing.export.transform.model;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;

/**
 * Export form of an account statement with its tenant and totals.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AccountStatement {

    @XmlElement(name = "Uuid", required = true)
    private String uuid;
    @XmlElement(name = "Tenant", required = true)
    private Tenant tenant;
    @XmlElement(name = "State")
    private String state;
    @XmlElement(name = "Currency")
    private String currency;
    /**
     * XmlSchemaType dateTime makes each of the three dates be written as an xsd:dateTime value
     * with its time of day, not as a bare date.
     */
    @XmlElement(name = "BillingPeriodStartDate")
    @XmlSchemaType(name = "dateTime")
    private Date billingPeriodStartDate;
    @XmlElement(name = "BillingPeriodEndDate")
    @XmlSchemaType(name = "dateTime")
    private Date billingPeriodEndDate;
    @XmlElement(name = "PostedAt")
    @XmlSchemaType(name = "dateTime")
    private Date postedAt;
    /**
     * The money fields stay BigDecimal, so no rounding happens here, and a null amount from the
     * source leaves its element out of the output.
     */
    @XmlElement(name = "BalanceForward")
    private BigDecimal balanceForward;
    @XmlElement(name = "SubscriptionCharges")
    private BigDecimal subscriptionCharges;
    @XmlElement(name = "UtilityCharges")
    private BigDecimal utilityCharges;
    @XmlElement(name = "RenewalCharges")
    private BigDecimal renewalCharges;
    @XmlElement(name = "Discounts")
    private BigDecimal discounts;
    @XmlElement(name = "Taxes")
    private BigDecimal taxes;
    @XmlElement(name = "Credits")
    private BigDecimal credits;
    @XmlElement(name = "FinalCharges")
    private BigDecimal finalCharges;

    // JAXB needs this no-argument constructor.
    public AccountStatement() {

    }

    // Throws NullPointerException if the statement has no state, currency or tenant.
    public AccountStatement(com.galvedex.model.billing.AccountStatement statement) {
        this.uuid = statement.getUuid();
        this.tenant = new Tenant(statement.getTenant());
        // The exported State is the enum constant's name, so renaming a constant in the source
        // enum changes the text in the file.
        this.state = statement.getState().name();
        this.currency = statement.getCurrency().getCurrencyName();
        this.billingPeriodStartDate = statement.getBillingPeriodStartDate();
        this.billingPeriodEndDate = statement.getBillingPeriodEndDate();
        this.postedAt = statement.getPostedAt();
        this.balanceForward = statement.getBalanceForwardAmount();
        this.subscriptionCharges = statement.getSubscriptionCharges();
        this.utilityCharges = statement.getUtilityCharges();
        this.renewalCharges = statement.getRenewalCharges();
        this.discounts = statement.getDiscounts();
        this.taxes = statement.getTaxes();
        this.credits = statement.getCredits();
        this.finalCharges = statement.getFinalCharges();
    }

}
