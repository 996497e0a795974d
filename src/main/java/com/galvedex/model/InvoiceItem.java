/*
 * Holds one persisted invoice line with its amount, quantity, unit price, chargeable usage,
 * service period and links to its invoice, product, subscription and, optionally, a daily usage
 * record. The public constructor fixes every field except the id and the daily usage link. After
 * that, only the amount, the description and the daily usage link can change through setters.
 */
package com.galvedex.model;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.galvedex.usage.model.UserDailyUsage;

/**
 * A line of an invoice: a charge, discount or tax, or one of the total lines added when the
 * invoice is posted.
 */
@Entity
@Table(name = "invoice_items")
public class InvoiceItem implements EntityBase {

    private static final long serialVersionUID = 1L;

    /** Kind of invoice line. */
    public enum ChargeType {
        CHARGE, DISCOUNT, TAX, TOTAL_CHARGES, TOTAL_DISCOUNTS, TOTAL_TAX, NET_TOTAL_CHARGES, DebitNote
    }

    /**
     * The database identity column assigns this on insert. An item built with the constructor has
     * a null id until it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required: the join column is not nullable, so an item without an invoice fails on insert.
     */
    @ManyToOne
    @JoinColumn(name = "invoice_id", nullable = false)
    private Invoice invoice;

    /**
     * The amount, quantity, unit price and chargeable usage columns all keep 19 digits, 4 of them
     * after the decimal point.
     */
    @Column(name = "amount", precision = 19, scale = 4)
    private BigDecimal amount;

    @Column(name = "quantity", precision = 19, scale = 4)
    private BigDecimal quantity;

    @Column(name = "charge_type")
    private ChargeType chargeType;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "service_start_date")
    private Date serviceStartDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "service_end_date")
    private Date serviceEndDate;

    @ManyToOne
    @JoinColumn(name = "product_id")
    private Product product;

    @ManyToOne
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    @Column(name = "unit_price", precision = 19, scale = 4)
    private BigDecimal unitPrice;

    @Column(name = "chargeable_usage", precision = 19, scale = 4)
    private BigDecimal chargeableUsage;

    @Column(name = "description", length = 4000)
    private String description;

    /**
     * The constructor does not set this. It stays null unless setUserDailyUsage links a usage
     * record.
     */
    @ManyToOne
    @JoinColumn(name = "user_daily_usage_id")
    private UserDailyUsage userDailyUsage;

    /**
     * No-argument constructor for JPA to load rows; it leaves every field null, including the
     * charge type.
     */
    protected InvoiceItem() {
    }

    /** A line of the invoice; the caller adds it to the invoice's items. */
    public InvoiceItem(Invoice invoice, BigDecimal amount, BigDecimal quantity, ChargeType chargeType,
            Date serviceStartDate, Date serviceEndDate, Product product, Subscription subscription,
            BigDecimal unitPrice, BigDecimal chargeableUsage, String description) {
        // Stores each argument as given, without copying or checking, so the Date objects are
        // shared with the caller. Null is accepted for any argument here, though a null invoice
        // will not insert.
        this.invoice = invoice;
        this.amount = amount;
        this.quantity = quantity;
        this.chargeType = chargeType;
        this.serviceStartDate = serviceStartDate;
        this.serviceEndDate = serviceEndDate;
        this.product = product;
        this.subscription = subscription;
        this.unitPrice = unitPrice;
        this.chargeableUsage = chargeableUsage;
        this.description = description;
    }

    public Long getId() {
        return id;
    }

    public Invoice getInvoice() {
        return invoice;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public ChargeType getChargeType() {
        return chargeType;
    }

    public Date getServiceStartDate() {
        return serviceStartDate;
    }

    public Date getServiceEndDate() {
        return serviceEndDate;
    }

    public Product getProduct() {
        return product;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public BigDecimal getChargeableUsage() {
        return chargeableUsage;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public UserDailyUsage getUserDailyUsage() {
        return userDailyUsage;
    }

    public void setUserDailyUsage(UserDailyUsage userDailyUsage) {
        this.userDailyUsage = userDailyUsage;
    }
}
