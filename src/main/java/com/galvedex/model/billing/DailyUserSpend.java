/*
 * Records one user's spend on one day within a user spend summary. The public constructor adds the
 * day's amounts to the summary's running month-to-date totals, copies the new totals into this row
 * and appends the row to the summary. Constructing days in date order therefore yields cumulative
 * month-to-date figures. The setters change only this row and never update the summary.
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
 * The spend of one user on one day of a statement: the day's spend and the month-to-date spend,
 * final and raw.
 */
@Entity
@Table(name = "daily_user_spends")
public class DailyUserSpend implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "user_spend_summary_id", nullable = false)
    private UserSpendSummary userSpendSummary;

    /**
     * Stored as a date only, with no time of day.
     */
    @Temporal(TemporalType.DATE)
    @Column(name = "spend_date", nullable = false)
    private Date spendDate;

    @Column(name = "spend_today", precision = 19, scale = 4)
    private BigDecimal spendToday = BigDecimal.ZERO;

    @Column(name = "raw_spend_today", precision = 19, scale = 4)
    private BigDecimal rawSpendToday = BigDecimal.ZERO;

    @Column(name = "spend_to_month", precision = 19, scale = 4)
    private BigDecimal spendToMonth = BigDecimal.ZERO;

    @Column(name = "raw_spend_to_month", precision = 19, scale = 4)
    private BigDecimal rawSpendToMonth = BigDecimal.ZERO;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at")
    private Date updatedAt;

    protected DailyUserSpend() {
    }

    /**
     * Starts the user's day with the given spend: the amounts are added to the summary's
     * month-to-date totals, this day takes those totals as its month-to-date spend, and the day
     * is appended to the summary.
     */
    public DailyUserSpend(UserSpendSummary userSpendSummary, Date spendDate, BigDecimal spendToday,
            BigDecimal rawSpendToday) {
        this.userSpendSummary = userSpendSummary;
        this.spendDate = spendDate;
        this.spendToday = spendToday;
        this.rawSpendToday = rawSpendToday;
        // The summary is updated before copying, so this day's month-to-date includes its own
        // spend: a summary at 40 and a day's spend of 5 give 45 on both. The amounts and the
        // summary's totals must be non-null, since BigDecimal.add rejects null.
        userSpendSummary.setSpendToMonth(userSpendSummary.getSpendToMonth().add(spendToday));
        userSpendSummary.setRawSpendToMonth(userSpendSummary.getRawSpendToMonth().add(rawSpendToday));
        // BigDecimal is immutable, so sharing the summary's values with this row cannot let a
        // change to one alter the other.
        this.spendToMonth = userSpendSummary.getSpendToMonth();
        this.rawSpendToMonth = userSpendSummary.getRawSpendToMonth();
        // Each call appends, so building a second row for the same date adds its spend to the
        // summary again.
        userSpendSummary.getDailyUserSpend().add(this);
    }

    public Long getId() {
        return id;
    }

    public UserSpendSummary getUserSpendSummary() {
        return userSpendSummary;
    }

    public Date getSpendDate() {
        return spendDate;
    }

    public BigDecimal getSpendToday() {
        return spendToday;
    }

    /**
     * Changing the day's spend here adjusts neither the summary nor this row's month-to-date.
     */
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

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
