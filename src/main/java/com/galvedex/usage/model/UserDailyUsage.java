/*
 * JPA entity for table user_daily_usage, where a row holds a user's usage of one product under one
 * subscription on one day, the chargeable part of it, the unit price and the day's spend, together
 * with the bounds and usage of the billing period the day belongs to. Tenant and user are required
 * many-to-one links, while product and subscription are plain id columns. UserDailyUsageDAO reads
 * these rows: getUpdatableUserDailyUsage returns a user's rows not yet billed on a close-out
 * invoice, oldest day first, and getAggregatedProductUsage sums them per tenant, user,
 * subscription and product over the billing period that contains a date.
 */
package com.galvedex.usage.model;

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
import com.galvedex.model.Tenant;
import com.galvedex.model.User;

/**
 * The rated usage of one product by a user on one day, with the billing period it belongs to.
 * Usage not yet billed on a close-out invoice has updatedInAccountStatement 0.
 */
@Entity
@Table(name = "user_daily_usage")
public class UserDailyUsage implements EntityBase {

    private static final long serialVersionUID = 1L;

    /**
     * Identity generation: the id stays null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Both tenant and user are declared nullable = false, so each must be set before the row is
     * persisted.
     */
    @ManyToOne
    @JoinColumn(name = "tenant_id", nullable = false)
    private Tenant tenant;

    @ManyToOne
    @JoinColumn(name = "user_id", nullable = false)
    private User user;

    /**
     * Product and subscription are held only as ids, so reading a row loads neither entity.
     */
    @Column(name = "product_id")
    private Long productId;

    @Column(name = "subscription_id")
    private Long subscriptionId;

    /**
     * TIMESTAMP keeps the time of day of the usage date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "usage_date")
    private Date usageDate;

    /**
     * All four amounts start at zero and keep four decimal places (precision 19, scale 4), so an
     * amount that is never set is stored as 0, not null.
     */
    @Column(name = "daily_usage", precision = 19, scale = 4)
    private BigDecimal dailyUsage = BigDecimal.ZERO;

    @Column(name = "chargeable_usage", precision = 19, scale = 4)
    private BigDecimal chargeableUsage = BigDecimal.ZERO;

    @Column(name = "unit_price", precision = 19, scale = 4)
    private BigDecimal unitPrice = BigDecimal.ZERO;

    @Column(name = "daily_spend", precision = 19, scale = 4)
    private BigDecimal dailySpend = BigDecimal.ZERO;

    /**
     * The billing period this day falls in, stored on each daily row with its time of day kept.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "billing_period_start_date")
    private Date billingPeriodStartDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "billing_period_end_date")
    private Date billingPeriodEndDate;

    /**
     * Usage for the billing period named by the two dates above, kept beside the day's own usage;
     * it starts at zero.
     */
    @Column(name = "billing_period_usage", precision = 19, scale = 4)
    private BigDecimal billingPeriodUsage = BigDecimal.ZERO;

    /**
     * A primitive int, so a new row starts at 0 and counts as not yet billed on a close-out
     * invoice until it is changed.
     */
    @Column(name = "updated_in_account_statement")
    private int updatedInAccountStatement;

    public Long getId() {
        return id;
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

    public Long getProductId() {
        return productId;
    }

    public void setProductId(Long productId) {
        this.productId = productId;
    }

    public Long getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(Long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public Date getUsageDate() {
        return usageDate;
    }

    public void setUsageDate(Date usageDate) {
        this.usageDate = usageDate;
    }

    public BigDecimal getDailyUsage() {
        return dailyUsage;
    }

    public void setDailyUsage(BigDecimal dailyUsage) {
        this.dailyUsage = dailyUsage;
    }

    public BigDecimal getChargeableUsage() {
        return chargeableUsage;
    }

    public void setChargeableUsage(BigDecimal chargeableUsage) {
        this.chargeableUsage = chargeableUsage;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getDailySpend() {
        return dailySpend;
    }

    public void setDailySpend(BigDecimal dailySpend) {
        this.dailySpend = dailySpend;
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

    public BigDecimal getBillingPeriodUsage() {
        return billingPeriodUsage;
    }

    public void setBillingPeriodUsage(BigDecimal billingPeriodUsage) {
        this.billingPeriodUsage = billingPeriodUsage;
    }

    public int getUpdatedInAccountStatement() {
        return updatedInAccountStatement;
    }

    /**
     * A non-zero value marks the row as billed, which leaves it out of getUpdatableUserDailyUsage
     * results.
     */
    public void setUpdatedInAccountStatement(int updatedInAccountStatement) {
        this.updatedInAccountStatement = updatedInAccountStatement;
    }
}
