/*
 * Mapped superclass shared by TenantUsage and UserUsage, each with its own table. It declares the
 * id, product id, billing period bounds, usage to date with its unit, and spend to date. Each
 * subclass adds only the link to its tenant or user. The DAOs read these rows by the billing
 * period that contains a date, or select those with usage but no spend rated yet, so keeping the
 * period bounds and both totals filled on every row matters to those queries.
 */
package com.galvedex.usage.model;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.galvedex.model.EntityBase;

/**
 * Usage and spend to date of one product in one billing period, as {@link TenantUsage} and
 * {@link UserUsage} keep it for their holder.
 */
@MappedSuperclass
public abstract class UsageToDate implements EntityBase {

    private static final long serialVersionUID = 1L;

    /**
     * Each subclass table has its own identity column, so ids are assigned by the database on
     * insert and repeat across the two tables.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "product_id")
    private Long productId;

    /**
     * TIMESTAMP keeps the time of day, which lets the end bound hold the last second of the
     * period's last day as BillingUtils builds it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "billing_period_start_date")
    private Date billingPeriodStartDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "billing_period_end_date")
    private Date billingPeriodEndDate;

    /**
     * Both running totals start at zero rather than null and hold four decimal places (precision
     * 19, scale 4).
     */
    @Column(name = "usage_to_date", precision = 19, scale = 4)
    private BigDecimal usageToDate = BigDecimal.ZERO;

    /**
     * The unit of usageToDate, stored as free text.
     */
    @Column(name = "usage_units")
    private String usageUnits;

    @Column(name = "spend_to_date", precision = 19, scale = 4)
    private BigDecimal spendToDate = BigDecimal.ZERO;

    public Long getId() {
        return id;
    }

    public Long getProductId() {
        return productId;
    }

    public void setProductId(Long productId) {
        this.productId = productId;
    }

    public Date getBillingPeriodStartDate() {
        return billingPeriodStartDate;
    }

    public void setBillingPeriodStartDate(Date billingPeriodStartDate) {
        this.billingPeriodStartDate = billingPeriodStartDate;
    }

    public Date getBillingPeriodEndDate() {
        return billingPeriodEndDate;
    }

    public void setBillingPeriodEndDate(Date billingPeriodEndDate) {
        this.billingPeriodEndDate = billingPeriodEndDate;
    }

    public BigDecimal getUsageToDate() {
        return usageToDate;
    }

    public void setUsageToDate(BigDecimal usageToDate) {
        this.usageToDate = usageToDate;
    }

    public String getUsageUnits() {
        return usageUnits;
    }

    public void setUsageUnits(String usageUnits) {
        this.usageUnits = usageUnits;
    }

    public BigDecimal getSpendToDate() {
        return spendToDate;
    }

    public void setSpendToDate(BigDecimal spendToDate) {
        this.spendToDate = spendToDate;
    }
}
