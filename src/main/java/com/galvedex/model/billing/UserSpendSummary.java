/*
 * Holds one user's month-to-date spend on a statement as a billed and a raw figure, both starting
 * at zero, plus the user's per-day spend rows. The constructor registers the summary with its
 * statement, and getUserSpend scans the day rows for one that falls on the same calendar day.
 */
package com.galvedex.model.billing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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

import org.apache.commons.lang.time.DateUtils;

import com.galvedex.model.EntityBase;
import com.galvedex.model.User;

/**
 * The month-to-date spend of one user on a statement, with the user's spend per day.
 */
@Entity
@Table(name = "user_spend_summaries")
public class UserSpendSummary implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "account_statement_id", nullable = false)
    private AccountStatement accountStatement;

    @ManyToOne
    @JoinColumn(name = "user_id", nullable = false)
    private User user;

    @Column(name = "spend_to_month", precision = 19, scale = 4)
    private BigDecimal spendToMonth = BigDecimal.ZERO;

    @Column(name = "raw_spend_to_month", precision = 19, scale = 4)
    private BigDecimal rawSpendToMonth = BigDecimal.ZERO;

    /**
     * Day rows load in spendDate order, and every persistence operation on the summary cascades to
     * them.
     */
    @OneToMany(mappedBy = "userSpendSummary", cascade = CascadeType.ALL)
    @OrderBy("spendDate")
    private List<DailyUserSpend> dailyUserSpend = new ArrayList<DailyUserSpend>();

    protected UserSpendSummary() {
    }

    /** Creates the user's empty summary and appends it to the statement's spend summaries. */
    public UserSpendSummary(AccountStatement accountStatement, User user) {
        this.accountStatement = accountStatement;
        this.user = user;
        // Adds itself to the statement's list so the new user's summary is visible there at once,
        // before anything is saved.
        accountStatement.getUserSpendSummary().add(this);
    }

    /** The user's spend of the day of the given date, or null. */
    public DailyUserSpend getUserSpend(Date date) {
        for (DailyUserSpend spend : dailyUserSpend) {
            // Rows without a date are skipped. DateUtils.isSameDay compares calendar days in the
            // default time zone, so a row at 09:00 matches a query at 23:59 on the same day. A
            // null date argument throws IllegalArgumentException once a dated row is reached.
            if (spend.getSpendDate() != null && DateUtils.isSameDay(spend.getSpendDate(), date)) {
                return spend;
            }
        }
        // Also null when the list is empty.
        return null;
    }

    public Long getId() {
        return id;
    }

    public AccountStatement getAccountStatement() {
        return accountStatement;
    }

    public User getUser() {
        return user;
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

    /**
     * Returns the list itself, not a copy, so rows a caller adds or removes change this summary's
     * collection.
     */
    public List<DailyUserSpend> getDailyUserSpend() {
        return dailyUserSpend;
    }
}
