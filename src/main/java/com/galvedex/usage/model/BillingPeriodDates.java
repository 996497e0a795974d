/*
 * Holds the first and last moment of a billing period as given at construction; BillingUtils fills
 * it with the start of the first day and the last second of the last day.
 */
package com.galvedex.usage.model;

import java.util.Date;

/**
 * The first and last moment of a billing period.
 */
public class BillingPeriodDates {

    private final Date billingPeriodStartDate;

    private final Date billingPeriodEndDate;

    /**
     * The Dates are stored as passed, without copies.
     */
    public BillingPeriodDates(Date billingPeriodStartDate, Date billingPeriodEndDate) {
        this.billingPeriodStartDate = billingPeriodStartDate;
        this.billingPeriodEndDate = billingPeriodEndDate;
    }

    public Date getBillingPeriodStartDate() {
        return billingPeriodStartDate;
    }

    public Date getBillingPeriodEndDate() {
        return billingPeriodEndDate;
    }
}
