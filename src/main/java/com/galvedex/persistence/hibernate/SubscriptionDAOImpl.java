/*
 * Finds subscriptions through conditions maps, each started from the base class's
 * getConditionsTemplate and run by its criteria helpers. getSubscriptionsByState is the general
 * filter, and findByTenant and findByUser narrow it. The two billable finders fill in the tenant
 * or the user and share findBillable, which adds a termination-date test directly on the built
 * Criteria. The renewal finder likewise builds its Criteria and lists it itself.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.ProductBundle;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceResourceType;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.SubscriptionDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.usage.model.BillingPeriodDates;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository("subscriptionDAO")
public class SubscriptionDAOImpl extends GenericHibernateDAO<Subscription> implements SubscriptionDAO {

    @Override
    public List<Subscription> findByTenant(Tenant tenant, Subscription.State state, SearchParams params) {
        // Every other filter is null and so left out by putIfNotNull; a null state likewise drops
        // the state filter and returns the tenant's subscriptions in any state.
        return getSubscriptionsByState(tenant, null, null, params, null, state, null);
    }

    @Override
    public List<Subscription> findByUser(User user, Subscription.State state, SearchParams params) {
        // Same as findByTenant but narrowed by user; a null state again means any state.
        return getSubscriptionsByState(null, user, null, params, null, state, null);
    }

    @Override
    public Subscription findByParam(String uuid) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("uuid", uuid);
        // Matches on uuid alone, with no state filter.
        return findDistinctByCriteria(conditions);
    }

    @Override
    public List<Subscription> getSubscriptionsByState(Tenant tenant, User user, ProductBundle productBundle,
            SearchParams searchParams, ServiceInstance serviceInstance, Subscription.State state,
            ServiceResourceType resourceType) {
        // Each null argument adds no condition, so every filter is optional; with all six null,
        // only searchParams limits the result.
        Map<String, Object> conditions = getConditionsTemplate();
        putIfNotNull(conditions, "tenant", tenant);
        putIfNotNull(conditions, "user", user);
        putIfNotNull(conditions, "productBundle", productBundle);
        putIfNotNull(conditions, "serviceInstance", serviceInstance);
        putIfNotNull(conditions, "state", state);
        putIfNotNull(conditions, "resourceType", resourceType);
        return findByCriteria(searchParams, conditions);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Subscription> getSubscriptionsDueForRenewal(Tenant tenant, BillingPeriodDates billingPeriodDates,
            SearchParams searchParams) {
        // The renewal run moves each returned subscription's next renewal date past the period
        // (or clears it) before it asks for the next page, so filtering on that date would shift
        // the later pages and skip rows; the caller checks the date itself.
        Map<String, Object> conditions = getConditionsTemplate();
        // Candidates are ACTIVE subscriptions that have a product bundle and were activated no
        // later than the end of the billing period.
        conditions.put("tenant", tenant);
        conditions.put("state", Subscription.State.ACTIVE);
        conditions.put("productBundle_isnotnull", null);
        conditions.put("activationDate_le", billingPeriodDates.getBillingPeriodEndDate());
        Criteria criteria = buildCriteria(conditions, searchParams);
        return criteria.list();
    }

    @Override
    public List<Subscription> findBillableSubscriptionsByTenant(Tenant tenant, SearchParams params, Date invoiceDate,
            Date prevInvoiceDate) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("tenant", tenant);
        return findBillable(conditions, params, invoiceDate, prevInvoiceDate);
    }

    @Override
    public List<Subscription> findBillableSubscriptionsByUser(User user, SearchParams params, Date invoiceDate,
            Date prevInvoiceDate) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("user", user);
        return findBillable(conditions, params, invoiceDate, prevInvoiceDate);
    }

    /**
     * A subscription is billable when it was activated before invoiceDate and was still running
     * after prevInvoiceDate; one never activated (still NEW, or cancelled while NEW) is not.
     */
    @SuppressWarnings("unchecked")
    private List<Subscription> findBillable(Map<String, Object> conditions, SearchParams params, Date invoiceDate,
            Date prevInvoiceDate) {
        // Example with days as numbers, prevInvoiceDate day 30 and invoiceDate day 60: activated
        // day 10 and terminated day 45 is billable, terminated day 25 is not, and activated day 60
        // is not because the test is strictly before.
        conditions.put("activationDate_lt", invoiceDate);
        Criteria criteria = buildCriteria(conditions, params);
        // An open subscription with a null terminationDate is billable; one terminated exactly at
        // prevInvoiceDate is not, since the test is strictly after.
        criteria.add(Restrictions.or(Restrictions.isNull("terminationDate"),
                Restrictions.gt("terminationDate", prevInvoiceDate)));
        return criteria.list();
    }

    private void putIfNotNull(Map<String, Object> conditions, String property, Object value) {
        if (value != null) {
            conditions.put(property, value);
        }
    }
}
