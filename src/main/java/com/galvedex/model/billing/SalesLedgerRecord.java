/*
 * Persists one sales-ledger entry per row, with subclasses told apart by the record_class column.
 * A subclass fills an entry through book, which ties it to its statement and that statement's
 * tenant, stamps type, amount and memo, takes a snapshot of the balance as the negated final
 * charges, and appends the entry to the statement's ledger list. Invoice and payment links, the
 * voided flag and the cancelling entry are set separately through their setters.
 */
package com.galvedex.model.billing;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.galvedex.model.EntityBase;
import com.galvedex.model.Invoice;
import com.galvedex.model.Tenant;

/**
 * An entry of a statement's sales ledger: a debit (posted invoice) or a credit (payment or
 * credit). Both kinds share one table; the subclass constructors book the entry on its statement.
 */
@Entity
@Table(name = "sales_ledger_records")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "record_class", discriminatorType = DiscriminatorType.STRING, length = 16)
public abstract class SalesLedgerRecord implements EntityBase {

    private static final long serialVersionUID = 1L;

    /** Kind of entry: INVOICE for debits, the payment or credit kinds for credits. */
    public enum Type {
        INVOICE, AUTO, MANUAL, NOTIONAL, RECORD, SERVICE_CREDIT, ADJUSTMENT
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Each new instance gets a random 36-character UUID string when it is constructed, before it
     * is saved. The unique constraint rejects a duplicate on insert.
     */
    @Column(name = "uuid", nullable = false, unique = true, length = 36)
    private String uuid = UUID.randomUUID().toString();

    @ManyToOne
    @JoinColumn(name = "account_statement_id", nullable = false)
    private AccountStatement accountStatement;

    /**
     * Copied from the statement in book, so it holds the statement's tenant at booking time. No
     * setter changes it afterwards.
     */
    @ManyToOne
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    @Column(name = "type", nullable = false)
    private Type type;

    @Column(name = "transaction_amount", precision = 19, scale = 4)
    private BigDecimal transactionAmount;

    /** The account balance after this entry: the statement's final charges, negated. */
    @Column(name = "balance_amount", precision = 19, scale = 4)
    private BigDecimal balanceAmount;

    @Column(name = "memo", length = 4000)
    private String memo;

    @ManyToOne
    @JoinColumn(name = "invoice_id")
    private Invoice invoice;

    @ManyToOne
    @JoinColumn(name = "payment_transaction_id")
    private PaymentTransaction paymentTransaction;

    /** The entry that reversed this one. */
    @ManyToOne
    @JoinColumn(name = "cancellation_reference_id")
    private SalesLedgerRecord cancellationReferenceId;

    @Column(name = "voided")
    private boolean voided;

    /**
     * Set when the object is constructed, not when it is booked or saved.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt = new Date();

    /**
     * No-argument constructor for JPA to build instances when it loads rows.
     */
    protected SalesLedgerRecord() {
    }

    /**
     * Appends this entry to the statement's ledger and records the balance that results from the
     * statement's (already updated) final charges.
     */
    protected void book(AccountStatement accountStatement, Type type, BigDecimal transactionAmount, String memo) {
        this.accountStatement = accountStatement;
        this.tenant = accountStatement.getTenant();
        this.type = type;
        this.transactionAmount = transactionAmount;
        this.memo = memo;
        // Worked case: final charges of 120.0000 give a balance of -120.0000. If the statement's
        // charges have not yet been updated for this entry, the balance shows the state before it.
        this.balanceAmount = accountStatement.getFinalCharges().negate();
        // Runs last, after every field is set, so the statement's in-memory ledger only ever holds
        // fully filled entries.
        accountStatement.getSalesLedgerRecords().add(this);
    }

    /**
     * Treats a missing amount as zero so subclasses can do arithmetic without null checks; for
     * example, nz(null) is 0 and nz(5) is 5.
     */
    protected static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public AccountStatement getAccountStatement() {
        return accountStatement;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public Type getType() {
        return type;
    }

    public BigDecimal getTransactionAmount() {
        return transactionAmount;
    }

    public BigDecimal getBalanceAmount() {
        return balanceAmount;
    }

    public String getMemo() {
        return memo;
    }

    public Invoice getInvoice() {
        return invoice;
    }

    /**
     * Protected, so only subclasses and this package can link an invoice, unlike the public
     * payment and cancellation setters.
     */
    protected void setInvoice(Invoice invoice) {
        this.invoice = invoice;
    }

    public PaymentTransaction getPaymentTransaction() {
        return paymentTransaction;
    }

    public void setPaymentTransaction(PaymentTransaction paymentTransaction) {
        this.paymentTransaction = paymentTransaction;
    }

    public SalesLedgerRecord getCancellationReferenceId() {
        return cancellationReferenceId;
    }

    public void setCancellationReferenceId(SalesLedgerRecord cancellationReferenceId) {
        this.cancellationReferenceId = cancellationReferenceId;
    }

    public boolean isVoided() {
        return voided;
    }

    public void setVoided(boolean voided) {
        this.voided = voided;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}
