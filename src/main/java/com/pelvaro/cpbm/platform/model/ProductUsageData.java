/*
 * Mutable holder that pairs one usage record, fixed when the object is built, with what a rule
 * derived from it: the product, unit, daily amount and subscription, plus the billing period and
 * sequence the usage is charged to. Apart from the record, every field starts unset and is filled
 * through setters.
 */
package com.pelvaro.cpbm.platform.model;

import java.util.Date;

/**
 * The usage of one product derived from a usage record by a mediation rule, with the
 * subscription and billing period (statement) it is charged to.
 */
public class ProductUsageData {

    /**
     * Final and set only by the constructor, so each product usage stays tied to the record it
     * came from; a null record is not rejected.
     */
    private final UsageData usageData;

    private Long productId;

    private String usageUnit;

    /**
     * A primitive double, so an amount that was never set reads as 0.0 and cannot be told apart
     * from a real zero usage.
     */
    private double dailyUsage;

    private Long subscriptionId;

    /**
     * Starts as false until a setter marks the entitlement unlimited.
     */
    private boolean hasUnlimitedEntitlement;

    private Date billingStartDate;

    private Date billingEndDate;

    /**
     * Boxed, unlike dailyUsage, so a sequence that was never set stays null.
     */
    private Long billingSeq;

    public ProductUsageData(UsageData usageData) {
        this.usageData = usageData;
    }

    public UsageData getUsageData() {
        return usageData;
    }

    public Long getProductId() {
        return productId;
    }

    public void setProductId(Long productId) {
        this.productId = productId;
    }

    public String getUsageUnit() {
        return usageUnit;
    }

    public void setUsageUnit(String usageUnit) {
        this.usageUnit = usageUnit;
    }

    public double getDailyUsage() {
        return dailyUsage;
    }

    public void setDailyUsage(double dailyUsage) {
        this.dailyUsage = dailyUsage;
    }

    public Long getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(Long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public boolean isHasUnlimitedEntitlement() {
        return hasUnlimitedEntitlement;
    }

    public void setHasUnlimitedEntitlement(boolean hasUnlimitedEntitlement) {
        this.hasUnlimitedEntitlement = hasUnlimitedEntitlement;
    }

    public Date getBillingStartDate() {
        return billingStartDate;
    }

    public void setBillingStartDate(Date billingStartDate) {
        this.billingStartDate = billingStartDate;
    }

    public Date getBillingEndDate() {
        return billingEndDate;
    }

    public void setBillingEndDate(Date billingEndDate) {
        this.billingEndDate = billingEndDate;
    }

    public Long getBillingSeq() {
        return billingSeq;
    }

    public void setBillingSeq(Long billingSeq) {
        this.billingSeq = billingSeq;
    }
}
