/*
 * Gathers one tenant's billing period. The statement owns its ledger records, invoices, per-user
 * spend summaries and daily account spends, all cascaded with it and loaded in id order (daily
 * spends in spend-date order). Its BigDecimal totals start at zero and are moved by other classes
 * as entries are created: a credit record adds to credits and lowers final charges, a debit record
 * adds an invoice's amounts, and postRenewalInvoice lowers renewal charges. The filtering getters
 * walk the in-memory collections and skip removed invoices. The day-count helpers count whole
 * calendar days in the default time zone.
 */
package com.galvedex.model.billing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;

import org.apache.commons.lang.time.DateUtils;

import com.galvedex.model.CurrencyValue;
import com.galvedex.model.EntityBase;
import com.galvedex.model.Invoice;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;

/**
 * The statement of one billing period of a tenant: its ledger records, invoices, spend summaries
 * and the running totals those records book on it. A statement is PROVISIONAL until posted.
 */
@Entity
@Table(name = "account_statements")
public class AccountStatement implements EntityBase {

    private static final long serialVersionUID = 1L;

    /** Statement states; stored by name because callers query the state as a string. */
    public enum State {
        /**
         * Renaming a constant would leave existing rows holding a name that no longer maps to one;
         * adding constants is harmless.
         */
        PROVISIONAL, POSTED
    }

    /** Sort keys of the statement listing (none are named by callers yet). */
    public enum OrderBy {
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Optimistic lock: callers retry a credit when a concurrent update wins. */
    @Version
    private Long version;

    @Column(name = "uuid", nullable = false, unique = true, length = 36)
    private String uuid = UUID.randomUUID().toString();

    @ManyToOne
    @JoinColumn(name = "tenant_id", nullable = false)
    private Tenant tenant;

    @ManyToOne
    @JoinColumn(name = "currency_id")
    private CurrencyValue currency;

    @Enumerated(EnumType.STRING)
    @Column(name = "state", nullable = false, length = 32)
    private State state = State.PROVISIONAL;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "billing_period_start_date", nullable = false)
    private Date billingPeriodStartDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "billing_period_end_date", nullable = false)
    private Date billingPeriodEndDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "posted_at")
    private Date postedAt;

    @ManyToOne
    @JoinColumn(name = "balance_forward_id")
    private SalesLedgerRecord balanceForward;

    /**
     * Every amount column keeps four decimal places, and each total starts at zero so booking code
     * can add to it without setting it first.
     */
    @Column(name = "balance_forward_amount", precision = 19, scale = 4)
    private BigDecimal balanceForwardAmount = BigDecimal.ZERO;

    @Column(name = "final_charges", precision = 19, scale = 4)
    private BigDecimal finalCharges = BigDecimal.ZERO;

    @Column(name = "credits", precision = 19, scale = 4)
    private BigDecimal credits = BigDecimal.ZERO;

    @Column(name = "subscription_charges", precision = 19, scale = 4)
    private BigDecimal subscriptionCharges = BigDecimal.ZERO;

    @Column(name = "utility_charges", precision = 19, scale = 4)
    private BigDecimal utilityCharges = BigDecimal.ZERO;

    @Column(name = "renewal_charges", precision = 19, scale = 4)
    private BigDecimal renewalCharges = BigDecimal.ZERO;

    @Column(name = "discounts", precision = 19, scale = 4)
    private BigDecimal discounts = BigDecimal.ZERO;

    @Column(name = "taxes", precision = 19, scale = 4)
    private BigDecimal taxes = BigDecimal.ZERO;

    @Column(name = "amount_to_be_settled", precision = 19, scale = 4)
    private BigDecimal amountToBeSettled = BigDecimal.ZERO;

    /**
     * Both flags start false.
     */
    @Column(name = "settled")
    private boolean settled;

    @Column(name = "due_invoices_paid")
    private boolean dueInvoicesPaid;

    /**
     * The annotation is written with its full package because the nested OrderBy enum hides the
     * imported name inside this class. mappedBy makes the record's own statement reference the
     * owner of the link, so a record must point at this statement for the link to be saved.
     */
    @OneToMany(mappedBy = "accountStatement", cascade = CascadeType.ALL)
    @javax.persistence.OrderBy("id")
    private List<SalesLedgerRecord> salesLedgerRecords = new ArrayList<SalesLedgerRecord>();

    @OneToMany(mappedBy = "accountStatement", cascade = CascadeType.ALL)
    @javax.persistence.OrderBy("id")
    private Set<Invoice> invoices = new LinkedHashSet<Invoice>();

    @OneToMany(mappedBy = "accountStatement", cascade = CascadeType.ALL)
    @javax.persistence.OrderBy("id")
    private List<UserSpendSummary> userSpendSummary = new ArrayList<UserSpendSummary>();

    /**
     * Ordered by spend date on load, so the last element is the latest day; DailyAccountSpend's
     * constructor reads that last element to carry the month-to-date spend forward.
     */
    @OneToMany(mappedBy = "accountStatement", cascade = CascadeType.ALL)
    @javax.persistence.OrderBy("spendDate")
    private List<DailyAccountSpend> dailyAccountSpend = new ArrayList<DailyAccountSpend>();

    public AccountStatement() {
    }

    public AccountStatement(Tenant tenant, Date billingPeriodStartDate, Date billingPeriodEndDate) {
        this.tenant = tenant;
        this.billingPeriodStartDate = billingPeriodStartDate;
        this.billingPeriodEndDate = billingPeriodEndDate;
    }

    /** Adds the invoice to this statement and points the invoice back at it. */
    public void addInvoice(Invoice invoice) {
        // The invoice side owns the relation, because the set is mappedBy, so setting its
        // statement is what stores the link; adding to the set alone would only change this
        // object. An invoice already in the set is not added twice.
        invoice.setAccountStatement(this);
        invoices.add(invoice);
    }

    /**
     * Takes a posted renewal invoice out of the renewal forecast: its raw amount leaves the
     * renewal charges (the debit record then books it as a charge).
     */
    public void postRenewalInvoice(Invoice invoice) {
        // A null raw amount leaves the forecast unchanged. For example, renewal charges of 100 and
        // a raw amount of 30 leave 70; the SalesLedgerDebitRecord created for the same renewal
        // invoice then adds the 30 to subscription charges.
        if (invoice.getRawAmount() != null) {
            renewalCharges = renewalCharges.subtract(invoice.getRawAmount());
        }
    }

    /** Invoices of the given user that are not removed. */
    public Set<Invoice> getInvoices(User user) {
        Set<Invoice> result = new LinkedHashSet<Invoice>();
        for (Invoice invoice : invoices) {
            // A null user yields an empty set; the result keeps the order of the invoice set,
            // which is id order once loaded.
            if (invoice.getRemoved() == null && user != null && user.equals(invoice.getUser())) {
                result.add(invoice);
            }
        }
        return result;
    }

    /** Provisional renewal invoices that are not removed. */
    public Set<Invoice> getRenewalInvoices() {
        Set<Invoice> result = new LinkedHashSet<Invoice>();
        for (Invoice invoice : invoices) {
            // Only Provisional renewals qualify; posted renewals are left out.
            if (invoice.getRemoved() == null && invoice.getType() == Invoice.Type.Renewal
                    && invoice.getState() == Invoice.InvoiceState.Provisional) {
                result.add(invoice);
            }
        }
        return result;
    }

    /** Subscription invoices that are not removed. */
    public Set<Invoice> getSubscriptionInvoices() {
        Set<Invoice> result = new LinkedHashSet<Invoice>();
        for (Invoice invoice : invoices) {
            if (invoice.getRemoved() == null && invoice.getType() == Invoice.Type.Subscription) {
                result.add(invoice);
            }
        }
        return result;
    }

    /** All debit records, voided ones included. */
    public List<SalesLedgerDebitRecord> getSalesLedgerDebitRecords() {
        List<SalesLedgerDebitRecord> result = new ArrayList<SalesLedgerDebitRecord>();
        for (SalesLedgerRecord record : salesLedgerRecords) {
            if (record instanceof SalesLedgerDebitRecord) {
                result.add((SalesLedgerDebitRecord) record);
            }
        }
        return result;
    }

    /** All credit records, voided ones included. */
    public List<SalesLedgerCreditRecord> getSalesLedgerCreditRecords() {
        List<SalesLedgerCreditRecord> result = new ArrayList<SalesLedgerCreditRecord>();
        for (SalesLedgerRecord record : salesLedgerRecords) {
            if (record instanceof SalesLedgerCreditRecord) {
                result.add((SalesLedgerCreditRecord) record);
            }
        }
        return result;
    }

    /** The spend summary of the user, or null. */
    public UserSpendSummary getSpendSummaryByUser(User user) {
        for (UserSpendSummary summary : userSpendSummary) {
            // Returns the first match; a null user matches nothing, since equals returns false for
            // null.
            if (summary.getUser() != null && summary.getUser().equals(user)) {
                return summary;
            }
        }
        return null;
    }

    /** The account spend of the day of the given date, or null. */
    public DailyAccountSpend getAccountSpend(Date date) {
        for (DailyAccountSpend spend : dailyAccountSpend) {
            // Matches on calendar day and ignores the time of day; entries without a spend date
            // are skipped, and a null date makes isSameDay throw IllegalArgumentException once an
            // entry with a date is reached.
            if (spend.getSpendDate() != null && DateUtils.isSameDay(spend.getSpendDate(), date)) {
                return spend;
            }
        }
        return null;
    }

    /** Days from the given date to the end of the period, both days counted. */
    public Integer getDaysLeftInBillingPeriodForDate(Date date) {
        // A date after the period end gives 0, and the end date itself gives 1.
        return daysInclusive(date, billingPeriodEndDate);
    }

    /** Days of the billing period, first and last day counted. */
    public Integer getTotalDaysInBillingPeriod() {
        // For example, 1 to 31 March gives 31.
        return daysInclusive(billingPeriodStartDate, billingPeriodEndDate);
    }

    private static int daysInclusive(Date from, Date to) {
        // Truncating to midnight drops the time of day, so a period ending at 23:59 still counts
        // its last day fully and a start at noon counts its first day.
        Calendar start = DateUtils.truncate(toCalendar(from), Calendar.DATE);
        Calendar end = DateUtils.truncate(toCalendar(to), Calendar.DATE);
        int days = 0;
        // Steps one day at a time until start passes end, so equal days give 1 and a from-date
        // after the to-date gives 0. Adding Calendar.DATE keeps the wall-clock time, so
        // daylight-saving shifts neither add nor drop a day.
        while (!start.after(end)) {
            start.add(Calendar.DATE, 1);
            days++;
        }
        return days;
    }

    private static Calendar toCalendar(Date date) {
        // Uses the default time zone and locale, so day boundaries are those of the running JVM;
        // setTime needs a non-null date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public CurrencyValue getCurrency() {
        return currency;
    }

    public void setCurrency(CurrencyValue currency) {
        this.currency = currency;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Date getBillingPeriodStartDate() {
        return billingPeriodStartDate;
    }

    public Date getBillingPeriodEndDate() {
        return billingPeriodEndDate;
    }

    public Date getPostedAt() {
        return postedAt;
    }

    public void setPostedAt(Date postedAt) {
        this.postedAt = postedAt;
    }

    public SalesLedgerRecord getBalanceForward() {
        return balanceForward;
    }

    public void setBalanceForward(SalesLedgerRecord balanceForward) {
        this.balanceForward = balanceForward;
    }

    public BigDecimal getBalanceForwardAmount() {
        return balanceForwardAmount;
    }

    public void setBalanceForwardAmount(BigDecimal balanceForwardAmount) {
        this.balanceForwardAmount = balanceForwardAmount;
    }

    public BigDecimal getFinalCharges() {
        return finalCharges;
    }

    public void setFinalCharges(BigDecimal finalCharges) {
        this.finalCharges = finalCharges;
    }

    public BigDecimal getCredits() {
        return credits;
    }

    public void setCredits(BigDecimal credits) {
        this.credits = credits;
    }

    public BigDecimal getSubscriptionCharges() {
        return subscriptionCharges;
    }

    public void setSubscriptionCharges(BigDecimal subscriptionCharges) {
        this.subscriptionCharges = subscriptionCharges;
    }

    public BigDecimal getUtilityCharges() {
        return utilityCharges;
    }

    public void setUtilityCharges(BigDecimal utilityCharges) {
        this.utilityCharges = utilityCharges;
    }

    public BigDecimal getRenewalCharges() {
        return renewalCharges;
    }

    public void setRenewalCharges(BigDecimal renewalCharges) {
        this.renewalCharges = renewalCharges;
    }

    public BigDecimal getDiscounts() {
        return discounts;
    }

    public void setDiscounts(BigDecimal discounts) {
        this.discounts = discounts;
    }

    public BigDecimal getTaxes() {
        return taxes;
    }

    public void setTaxes(BigDecimal taxes) {
        this.taxes = taxes;
    }

    public BigDecimal getAmountToBeSettled() {
        return amountToBeSettled;
    }

    public void setAmountToBeSettled(BigDecimal amountToBeSettled) {
        this.amountToBeSettled = amountToBeSettled;
    }

    public boolean isSettled() {
        return settled;
    }

    public void setSettled(boolean settled) {
        this.settled = settled;
    }

    public boolean isDueInvoicesPaid() {
        return dueInvoicesPaid;
    }

    public void setDueInvoicesPaid(boolean dueInvoicesPaid) {
        this.dueInvoicesPaid = dueInvoicesPaid;
    }

    /**
     * Returns the live list; entries added through it are persisted with the statement through the
     * cascade, provided each one points back at this statement.
     */
    public List<SalesLedgerRecord> getSalesLedgerRecords() {
        return salesLedgerRecords;
    }

    public Set<Invoice> getInvoices() {
        return invoices;
    }

    public List<UserSpendSummary> getUserSpendSummary() {
        return userSpendSummary;
    }

    /**
     * DailyAccountSpend's constructor appends itself here, so in memory the list is in creation
     * order until it is reloaded by spend date.
     */
    public List<DailyAccountSpend> getDailyAccountSpend() {
        return dailyAccountSpend;
    }
}
