package com.galvedex.persistence;

import com.galvedex.model.ProductBundle;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceResourceType;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.usage.model.BillingPeriodDates;

import java.util.Date;
import java.util.List;

/**
 * A billable subscription overlaps the period from prevInvoiceDate to invoiceDate. For that period
 * as days 0 to 30, one activated on day 10 and terminated on day 40 counts; it counts again for
 * days 30 to 60, since it was not terminated by day 30.
 */
public interface SubscriptionDAO extends GenericDAO<Subscription> {

    /**
     * A null state lists the tenant's subscriptions in every state.
     */
    List<Subscription> findByTenant(Tenant tenant, Subscription.State state, SearchParams params);

    /**
     * A null state lists the user's subscriptions in every state.
     */
    List<Subscription> findByUser(User user, Subscription.State state, SearchParams params);

    /**
     * The subscription with this uuid, or null.
     */
    Subscription findByParam(String uuid);

    /**
     * Every argument may be null, which leaves that property unfiltered.
     */
    List<Subscription> getSubscriptionsByState(Tenant tenant, User user, ProductBundle productBundle,
            SearchParams searchParams, ServiceInstance serviceInstance, Subscription.State state,
            ServiceResourceType resourceType);

    /**
     * The tenant's ACTIVE bundle subscriptions activated by the end of the billing period, in id
     * order; the caller renews those whose next renewal date falls within the period. The set does
     * not depend on the next renewal date, so a caller that pages through it while moving renewal
     * dates forward skips no row.
     */
    List<Subscription> getSubscriptionsDueForRenewal(Tenant tenant, BillingPeriodDates billingPeriodDates,
            SearchParams searchParams);

    /**
     * The tenant's subscriptions in use between the two dates: activated before invoiceDate and
     * not terminated by prevInvoiceDate.
     */
    List<Subscription> findBillableSubscriptionsByTenant(Tenant tenant, SearchParams params, Date invoiceDate,
            Date prevInvoiceDate);

    /**
     * As findBillableSubscriptionsByTenant, for the user's own subscriptions.
     */
    List<Subscription> findBillableSubscriptionsByUser(User user, SearchParams params, Date invoiceDate,
            Date prevInvoiceDate);
}
