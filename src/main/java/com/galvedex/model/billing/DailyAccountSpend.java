/*
 * Records one day of an account's spend within a statement. The public constructor links the day
 * to its statement, seeds the month-to-date spend from the statement's latest day, takes a
 * snapshot of the statement's final charges and then appends itself to the statement's list. Later
 * changes go through the setters, which touch only this row. The protected no-argument constructor
 * is there for JPA loading.
 */
package com.galvedex.model.billing;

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

import com.galvedex.model.EntityBase;

/**
 * The spend of an account on one day of a statement: the day's spend and the running
 * month-to-date spend (final and raw), and the statement's final charges as of that day.
 */
@Entity
@Table(name = "daily_account_spends")
public class DailyAccountSpend implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "account_statement_id", nullable = false)
    private AccountStatement accountStatement;

    /**
     * Stored as a date without a time, in line with the day-level comparison in
     * AccountStatement.getAccountSpend.
     */
    @Temporal(TemporalType.DATE)
    @Column(name = "spend_date", nullable = false)
    private Date spendDate;

    /**
     * Amounts start at zero and keep four decimal places.
     */
    @Column(name = "spend_today", precision = 19, scale = 4)
    private BigDecimal spendToday = BigDecimal.ZERO;

    @Column(name = "raw_spend_today", precision = 19, scale = 4)
    private BigDecimal rawSpendToday = BigDecimal.ZERO;

    @Column(name = "spend_to_month", precision = 19, scale = 4)
    private BigDecimal spendToMonth = BigDecimal.ZERO;

    @Column(name = "raw_spend_to_month", precision = 19, scale = 4)
    private BigDecimal rawSpendToMonth = BigDecimal.ZERO;

    @Column(name = "final_charges", precision = 19, scale = 4)
    private BigDecimal finalCharges = BigDecimal.ZERO;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at")
    private Date updatedAt;

    protected DailyAccountSpend() {
    }

    /**
     * Starts the day on the statement and appends it to the statement's daily spends. The day's
     * spend starts at zero; the month-to-date spend carries on from the statement's latest day,
     * and the final charges start at the statement's current final charges.
     */
    public DailyAccountSpend(AccountStatement accountStatement, Date spendDate) {
        this.accountStatement = accountStatement;
        this.spendDate = spendDate;
        // The first day of a statement has no predecessor, so its month-to-date spends stay zero.
        // Otherwise the last list element is taken as the latest day, which holds when days are
        // created in date order; for example, a previous day at 120.50 gives this day a
        // month-to-date of 120.50 and a day's spend of 0.
        if (!accountStatement.getDailyAccountSpend().isEmpty()) {
            DailyAccountSpend last = accountStatement.getDailyAccountSpend().get(
                    accountStatement.getDailyAccountSpend().size() - 1);
            this.spendToMonth = last.getSpendToMonth();
            this.rawSpendToMonth = last.getRawSpendToMonth();
        }
        // A null statement total leaves the snapshot at zero; later changes to the statement's
        // final charges do not reach this row.
        if (accountStatement.getFinalCharges() != null) {
            this.finalCharges = accountStatement.getFinalCharges();
        }
        // The append comes after the last element is read, so this day never copies its own zeros.
        // No check is made here for an existing entry on the same day.
        accountStatement.getDailyAccountSpend().add(this);
    }

    public Long getId() {
        return id;
    }

    public AccountStatement getAccountStatement() {
        return accountStatement;
    }

    public Date getSpendDate() {
        return spendDate;
    }

    public BigDecimal getSpendToday() {
        return spendToday;
    }

    public void setSpendToday(BigDecimal spendToday) {
        this.spendToday = spendToday;
    }

    public BigDecimal getRawSpendToday() {
        return rawSpendToday;
    }

    public void setRawSpendToday(BigDecimal rawSpendToday) {
        this.rawSpendToday = rawSpendToday;
    }

    public BigDecimal getSpendToMonth() {
        return spendToMonth;
    }

    public void setSpendToMonth(BigDecimal spendToMonth) {
        this.spendToMonth = spendToMonth;
    }

    public BigDecimal getRawSpendToMonth() {
        return rawSpendToMonth;
    }

    public void setRawSpendToMonth(BigDecimal rawSpendToMonth) {
        this.rawSpendToMonth = rawSpendToMonth;
    }

    public BigDecimal getFinalCharges() {
        return finalCharges;
    }

    public void setFinalCharges(BigDecimal finalCharges) {
        this.finalCharges = finalCharges;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
