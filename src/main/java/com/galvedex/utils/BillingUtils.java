package com.galvedex.utils;

import java.util.Calendar;
import java.util.Date;

import com.galvedex.model.Tenant;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.portal.config.Configuration;
import com.galvedex.usage.model.BillingPeriodDates;

/**
 * Billing period dates of a tenant: its first period and the period after a statement.
 */
public final class BillingUtils {

    /**
     * How periods are cut; com.pelvaro.cpbm.portal.billing.billingPeriod.type numbers them from 1 in
     * this order. FIXED_DAYS periods last hoursIn.month / 24 days, FIXED_DATE periods are calendar
     * months and ANNIVERSARY_DATE periods run from the day of month the tenant was created.
     */
    public enum BillingPeriodType {
        /**
         * The configured number is the ordinal plus one, so reordering these constants changes
         * what every configured value means.
         */
        FIXED_DAYS, FIXED_DATE, ANNIVERSARY_DATE
    }

    private BillingUtils() {
    }

    /** The period that starts on the day the tenant was created. */
    public static BillingPeriodDates getFirstBillingPeriod(Tenant tenant, Configuration config) {
        // Starts at midnight of the creation day, whatever time the tenant was created.
        return periodFrom(DateUtils.truncate(tenant.getCreatedAt()), tenant, config);
    }

    /** The period that starts on the day after the statement's period ends. */
    public static BillingPeriodDates getNextBillingPeriodDates(Tenant tenant, AccountStatement accountStatement,
            Configuration config) {
        // Truncating after adding a day gives the next midnight, whether the stored end is
        // midnight or 23:59:59.
        return periodFrom(DateUtils.truncate(DateUtils.addOneDay(accountStatement.getBillingPeriodEndDate())),
                tenant, config);
    }

    /** The period from the start of the given day to the last second of its last day. */
    private static BillingPeriodDates periodFrom(Date start, Tenant tenant, Configuration config) {
        // A configured value of 0 or above 3 throws ArrayIndexOutOfBoundsException.
        BillingPeriodType type = BillingPeriodType.values()[config
                .getIntValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_billingPeriod_type) - 1];
        Calendar next = Calendar.getInstance();
        next.setTime(start);
        switch (type) {
            case FIXED_DAYS:
                // Integer division drops the remainder. Both 720 and 730 hours give 30 days.
                next.add(Calendar.DATE,
                        config.getIntValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_hoursIn_month) / 24);
                break;
            case FIXED_DATE:
                // The day is set to 1 first, so a period starting mid-month ends on the last day
                // of that month.
                next.set(Calendar.DAY_OF_MONTH, 1);
                next.add(Calendar.MONTH, 1);
                break;
            case ANNIVERSARY_DATE:
                // the next anniversary after the start; months too short for it end on their last day
                Calendar created = Calendar.getInstance();
                created.setTime(tenant.getCreatedAt());
                int anniversary = created.get(Calendar.DAY_OF_MONTH);
                // Example: a tenant created on the 10th with the period starting on the 10th. The
                // 10th is not after the start, so the next anniversary moves to the 10th of the
                // following month. The period then ends on the 9th at 23:59:59.
                next.set(Calendar.DAY_OF_MONTH, Math.min(anniversary, next.getActualMaximum(Calendar.DAY_OF_MONTH)));
                if (!next.getTime().after(start)) {
                    next.set(Calendar.DAY_OF_MONTH, 1);
                    next.add(Calendar.MONTH, 1);
                    next.set(Calendar.DAY_OF_MONTH,
                            Math.min(anniversary, next.getActualMaximum(Calendar.DAY_OF_MONTH)));
                }
                break;
        }
        // The end is the last second of the day before the next start, so consecutive periods
        // neither overlap nor leave a gap.
        return new BillingPeriodDates(start, DateUtils.setMaxTime(DateUtils.minusOneDay(next.getTime())));
    }
}
