/*
 * Maps a row of invoices. It ties a tenant, a user, an account statement and optionally a
 * subscription to a service period, six monetary amounts and a list of items. Both argument
 * constructors start the invoice Provisional; the four-argument one takes the tenant from the user
 * and leaves the service period empty. Items sit on the inverse side of a cascading one-to-many
 * mapping ordered by id, so they are saved and deleted with the invoice. The class computes
 * nothing: callers set every amount, and each amount starts at zero.
 */
package com.galvedex.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.galvedex.model.billing.AccountStatement;

/**
 * An invoice of a user on an account statement, with its items and amounts: raw amount (sum of
 * charges), discount, sub total (raw less discount), tax, amount (sub total plus tax) and the
 * amount still due.
 */
@Entity
@Table(name = "invoices")
@SoftDelete
public class Invoice implements EntityBase {

    private static final long serialVersionUID = 1L;

    /** What the invoice bills. */
    public enum Type {
        Subscription, Renewal, CloseOut, DebitNote
    }

    /** Whether the invoice is booked on its statement yet. */
    public enum InvoiceState {
        /**
         * Also stored by ordinal: Provisional 0, Posted 1.
         */
        Provisional, Posted
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A random UUID string is exactly 36 characters, which matches the column length.
     */
    @Column(name = "uuid", nullable = false, unique = true, length = 36)
    private String uuid = UUID.randomUUID().toString();

    @Column(name = "invoice_handle")
    private String invoiceHandle;

    @ManyToOne
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    @ManyToOne
    @JoinColumn(name = "user_id")
    private User user;

    @ManyToOne
    @JoinColumn(name = "account_statement_id")
    private AccountStatement accountStatement;

    @ManyToOne
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    @Column(name = "type")
    private Type type;

    @Column(name = "state")
    private InvoiceState state;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "service_start_date")
    private Date serviceStartDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "service_end_date")
    private Date serviceEndDate;

    /**
     * A worked example of the relations described above: raw 100.0000 less a discount of 10.0000
     * gives a sub total of 90.0000, and adding tax of 9.0000 gives an amount of 99.0000. No setter
     * recomputes the other fields, so changing one leaves the rest as they were.
     */
    @Column(name = "raw_amount", precision = 19, scale = 4)
    private BigDecimal rawAmount = BigDecimal.ZERO;

    @Column(name = "discount_amount", precision = 19, scale = 4)
    private BigDecimal discountAmount = BigDecimal.ZERO;

    @Column(name = "sub_total", precision = 19, scale = 4)
    private BigDecimal subTotal = BigDecimal.ZERO;

    @Column(name = "tax_amount", precision = 19, scale = 4)
    private BigDecimal taxAmount = BigDecimal.ZERO;

    @Column(name = "amount", precision = 19, scale = 4)
    private BigDecimal amount = BigDecimal.ZERO;

    /**
     * A separate field from amount, so the billed total and what remains due can differ.
     */
    @Column(name = "amount_due", precision = 19, scale = 4)
    private BigDecimal amountDue = BigDecimal.ZERO;

    /**
     * Set to the current time whenever an instance is created; for a loaded row, JPA then
     * overwrites it with the stored value.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt = new Date();

    /**
     * A Calendar, unlike the Date fields, and mapped as a full timestamp.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "generated_on")
    private Calendar generatedOn;

    /**
     * Null until set; neither argument constructor sets it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "posted_at")
    private Date postedAt;

    /**
     * mappedBy makes InvoiceItem's invoice property the owner of the link, so an item added here
     * is stored against this invoice only if its own invoice reference points here. Cascade ALL
     * persists, merges and removes items along with the invoice.
     */
    @OneToMany(mappedBy = "invoice", cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<InvoiceItem> invoiceItems = new ArrayList<InvoiceItem>();

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "removed")
    private Date removed;

    @ManyToOne
    @JoinColumn(name = "removed_by")
    private User removedBy;

    public Invoice() {
    }

    /**
     * A provisional invoice of the user on the statement. The invoice is not added to the
     * statement; callers do that when they keep it.
     */
    public Invoice(Tenant tenant, User user, AccountStatement accountStatement, Date serviceStartDate,
            Date serviceEndDate, Type type, String invoiceHandle) {
        this.tenant = tenant;
        this.user = user;
        this.accountStatement = accountStatement;
        this.serviceStartDate = serviceStartDate;
        this.serviceEndDate = serviceEndDate;
        this.type = type;
        this.invoiceHandle = invoiceHandle;
        // Both argument constructors end here, so every invoice built with arguments starts
        // Provisional; the no-argument constructor leaves state null.
        this.state = InvoiceState.Provisional;
    }

    /** A provisional invoice of the user (and the user's tenant) on the statement. */
    public Invoice(User user, AccountStatement accountStatement, Type type, String invoiceHandle) {
        // Reads the tenant from the user first, so a null user throws NullPointerException here;
        // the service dates are passed as null.
        this(user.getTenant(), user, accountStatement, null, null, type, invoiceHandle);
    }

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getInvoiceHandle() {
        return invoiceHandle;
    }

    public void setInvoiceHandle(String invoiceHandle) {
        this.invoiceHandle = invoiceHandle;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public AccountStatement getAccountStatement() {
        return accountStatement;
    }

    public void setAccountStatement(AccountStatement accountStatement) {
        this.accountStatement = accountStatement;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public InvoiceState getState() {
        return state;
    }

    public void setState(InvoiceState state) {
        // Accepts any state, including a move from Posted back to Provisional, and does not set
        // postedAt.
        this.state = state;
    }

    public Date getServiceStartDate() {
        return serviceStartDate;
    }

    public void setServiceStartDate(Date serviceStartDate) {
        this.serviceStartDate = serviceStartDate;
    }

    public Date getServiceEndDate() {
        return serviceEndDate;
    }

    public void setServiceEndDate(Date serviceEndDate) {
        this.serviceEndDate = serviceEndDate;
    }

    public BigDecimal getRawAmount() {
        return rawAmount;
    }

    public void setRawAmount(BigDecimal rawAmount) {
        this.rawAmount = rawAmount;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }

    public BigDecimal getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(BigDecimal subTotal) {
        this.subTotal = subTotal;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmountDue() {
        return amountDue;
    }

    public void setAmountDue(BigDecimal amountDue) {
        this.amountDue = amountDue;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Calendar getGeneratedOn() {
        return generatedOn;
    }

    public void setGeneratedOn(Calendar generatedOn) {
        this.generatedOn = generatedOn;
    }

    public Date getPostedAt() {
        return postedAt;
    }

    public void setPostedAt(Date postedAt) {
        this.postedAt = postedAt;
    }

    public List<InvoiceItem> getInvoiceItems() {
        return invoiceItems;
    }

    public void setInvoiceItems(List<InvoiceItem> invoiceItems) {
        // Replaces the list reference itself; this method does not detach the items of the old
        // list from this invoice.
        this.invoiceItems = invoiceItems;
    }

    public Date getRemoved() {
        return removed;
    }

    public void setRemoved(Date removed) {
        this.removed = removed;
    }

    public User getRemovedBy() {
        return removedBy;
    }

    public void setRemovedBy(User removedBy) {
        this.removedBy = removedBy;
    }
}
