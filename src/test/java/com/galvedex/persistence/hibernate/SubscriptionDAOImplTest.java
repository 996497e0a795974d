/*
 * Each test runs inside a Spring test transaction that is rolled back when the test ends, so the
 * rows it saves never outlive it. The @Before method saves a fresh tenant and bundle and looks up
 * the seeded tenant 1 and users 1 and 2. Each test then saves, through the subscription helper,
 * rows the query must return next to rows that differ in one property (state, bundle, owner or a
 * date) and must be left out. After a flush it compares the returned ids with the expected ids as
 * sets, so result order never decides a test.
 */
package com.galvedex.persistence.hibernate;

import static org.junit.Assert.assertEquals;

import com.galvedex.model.ProductBundle;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.SubscriptionDAO;
import com.galvedex.persistence.TenantDAO;
import com.galvedex.persistence.UserDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.usage.model.BillingPeriodDates;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.SessionFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/**
 * The subscription lookups the billing runs rest on (renewals, billable subscriptions) and the
 * state lookup whose null arguments leave a property unfiltered.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
@Transactional
public class SubscriptionDAOImplTest {

    /**
     * The L makes every product with DAY a long, so 1010 * DAY (87,264,000,000 ms) cannot overflow
     * int arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** The billing period: the 10 days from day 0 to day 10. */
    private static final Date START = new Date(1000 * DAY);

    /**
     * One millisecond before the start of day 10, so day(10) = 1010 * DAY already falls after the
     * period.
     */
    private static final Date END = new Date(1010 * DAY - 1);

    @Autowired
    private SubscriptionDAO subscriptionDAO;

    @Autowired
    private TenantDAO tenantDAO;

    @Autowired
    private UserDAO userDAO;

    /**
     * Used to save the bundle directly, since no bundle DAO is injected.
     */
    @Autowired
    private SessionFactory sessionFactory;

    /**
     * A tenant created for each test, so seeded subscriptions cannot show up in its results.
     */
    private Tenant tenant;

    /**
     * The seeded tenant 1, whose subscriptions must never appear in queries for tenant.
     */
    private Tenant other;

    /**
     * Seeded users 1 and 2, fetched rather than created.
     */
    private User root;

    private User portal;

    private ProductBundle bundle;

    @Before
    public void saveRows() {
        tenant = new Tenant();
        tenant.setName("sub-tenant");
        tenantDAO.save(tenant);
        // other, root and portal are expected to exist in the seeded data, and find returns them
        // as they are.
        other = tenantDAO.find(1L);
        root = userDAO.find(1L);
        portal = userDAO.find(2L);
        bundle = new ProductBundle();
        bundle.setName("sub-bundle");
        bundle.setCode("sub-bundle");
        // Saved through the session bound to the test transaction, so it is rolled back along with
        // the subscriptions that reference it.
        sessionFactory.getCurrentSession().save(bundle);
    }

    /**
     * Builds a subscription from the given values, with nulls passed through unchanged, and
     * returns what the DAO's save gives back, whose id the assertions use.
     */
    private Subscription subscription(Tenant owner, User user, ProductBundle productBundle, Subscription.State state,
            Date activated, Date terminated, Date nextRenewal) {
        Subscription subscription = new Subscription();
        subscription.setTenant(owner);
        subscription.setUser(user);
        subscription.setProductBundle(productBundle);
        subscription.setState(state);
        subscription.setActivationDate(activated);
        subscription.setTerminationDate(terminated);
        subscription.setNextRenewalDate(nextRenewal);
        return subscriptionDAO.save(subscription);
    }

    /**
     * Midnight of day n of the period counted from START; negative n lands before the period, for
     * example day(-40) is 40 days before START, and day(10) is past END.
     */
    private Date day(int day) {
        // An int times the long DAY is computed in long, so large offsets do not wrap.
        return new Date(START.getTime() + day * DAY);
    }

    /**
     * Collects ids into a set, so two results are equal whatever order the query returns them in.
     */
    private Set<Long> ids(List<Subscription> subscriptions) {
        Set<Long> ids = new HashSet<Long>();
        for (Subscription subscription : subscriptions) {
            ids.add(subscription.getId());
        }
        return ids;
    }

    /**
     * The varargs form builds the expected side from subscriptions held by the test.
     */
    private Set<Long> ids(Subscription... subscriptions) {
        Set<Long> ids = new HashSet<Long>();
        for (Subscription subscription : subscriptions) {
            ids.add(subscription.getId());
        }
        return ids;
    }

    /**
     * The renewal run pages through the list and moves each renewal date past the period before it
     * asks for the next page; the second page must still hold the second due subscription.
     */
    @Test
    public void renewalPagesSurviveRenewalDatesMovingOn() {
        // first is due on day 2 and second on day 5; each of the next four rows differs from a due
        // one in a single respect (state NEW, no bundle, activated day 20 with renewal day 50,
        // tenant other) and must stay out of every page.
        Subscription first = subscription(tenant, root, bundle, Subscription.State.ACTIVE, day(-40), null, day(2));
        Subscription second = subscription(tenant, root, bundle, Subscription.State.ACTIVE, day(-40), null, day(5));
        subscription(tenant, root, bundle, Subscription.State.NEW, null, null, day(5));
        subscription(tenant, root, null, Subscription.State.ACTIVE, day(-40), null, day(5));
        subscription(tenant, root, bundle, Subscription.State.ACTIVE, day(20), null, day(50));
        subscription(other, root, bundle, Subscription.State.ACTIVE, day(-40), null, day(5));
        // Writes the pending inserts before the DAO queries run.
        subscriptionDAO.flush();
        BillingPeriodDates period = new BillingPeriodDates(START, END);

        // A page of one result from offset 0 is expected to hold first, whose renewal day 2 is the
        // earliest of the due rows.
        List<Subscription> page1 = subscriptionDAO.getSubscriptionsDueForRenewal(tenant, period,
                new SearchParams().setStart(0).setMaxResults(1));
        assertEquals(ids(first), ids(page1));
        // Day 32 is past END, just as the renewal run would leave a renewed subscription before it
        // fetches the next page.
        first.setNextRenewalDate(day(32));
        List<Subscription> page2 = subscriptionDAO.getSubscriptionsDueForRenewal(tenant, period,
                new SearchParams().setStart(1).setMaxResults(1));
        // Offset 1 must still land on second; if first had dropped out of the query, offset 1
        // would step past second and the page would be empty.
        assertEquals(ids(second), ids(page2));
        // Without paging, both due subscriptions come back, even with first's renewal date moved.
        assertEquals(2, subscriptionDAO.getSubscriptionsDueForRenewal(tenant, period, new SearchParams()).size());
    }

    @Test
    public void billableSubscriptionsRanWithinTheWidenedPeriod() {
        // running was activated on day 3 and is still open; endedInPeriod belongs to portal and
        // ended on day 4; the rows after them ended on day -5, start on day 15, were never
        // activated, or belong to other, and must be left out.
        Subscription running = subscription(tenant, root, bundle, Subscription.State.ACTIVE, day(3), null, null);
        Subscription endedInPeriod = subscription(tenant, portal, bundle, Subscription.State.EXPIRED, day(-40), day(4), null);
        subscription(tenant, root, bundle, Subscription.State.EXPIRED, day(-40), day(-5), null);
        subscription(tenant, root, bundle, Subscription.State.ACTIVE, day(15), null, null);
        subscription(tenant, root, bundle, Subscription.State.CANCELED, null, day(2), null);
        subscription(other, root, bundle, Subscription.State.ACTIVE, day(3), null, null);
        subscriptionDAO.flush();
        // END plus one day is one millisecond before day 11, so the day-15 activation falls after
        // it.
        Date invoiceDate = new Date(END.getTime() + DAY);
        // Day -1, so a termination on day -5 lies before the widened period while one on day 4
        // lies inside it.
        Date prevInvoiceDay = new Date(START.getTime() - DAY);
        SearchParams params = new SearchParams();
        // Descending createdAt order only changes the row order, which the set comparison ignores.
        params.setOrderBy("createdAt", SearchParams.Order.DESC);

        assertEquals(ids(running, endedInPeriod),
                ids(subscriptionDAO.findBillableSubscriptionsByTenant(tenant, params, invoiceDate, prevInvoiceDay)));
        // By user, only portal's ended subscription qualifies; root's rows are excluded even where
        // they match by dates.
        assertEquals(ids(endedInPeriod),
                ids(subscriptionDAO.findBillableSubscriptionsByUser(portal, params, invoiceDate, prevInvoiceDay)));
    }

    @Test
    public void nullArgumentsLeaveThatPropertyUnfiltered() {
        // Two ACTIVE rows of tenant differ only in user and bundle; portalNew differs in state;
        // the last row differs only in tenant.
        Subscription rootActive = subscription(tenant, root, bundle, Subscription.State.ACTIVE, day(1), null, null);
        Subscription portalActive = subscription(tenant, portal, null, Subscription.State.ACTIVE, day(1), null, null);
        Subscription portalNew = subscription(tenant, portal, bundle, Subscription.State.NEW, null, null, null);
        subscription(other, portal, bundle, Subscription.State.ACTIVE, day(1), null, null);
        subscriptionDAO.flush();

        // With only tenant and the ACTIVE state given, both active rows of tenant match, whatever
        // their user or bundle; portalNew fails on state and the last row on tenant.
        assertEquals(ids(rootActive, portalActive), ids(subscriptionDAO.getSubscriptionsByState(tenant, null, null, null,
                null, Subscription.State.ACTIVE, null)));
        // Adding the bundle drops portalActive, whose bundle is null.
        assertEquals(ids(rootActive), ids(subscriptionDAO.getSubscriptionsByState(tenant, null, bundle, null, null,
                Subscription.State.ACTIVE, null)));
        // With portal and an empty SearchParams but no state, portal's rows of every state come
        // back, while its row under other does not.
        assertEquals(ids(portalActive, portalNew), ids(subscriptionDAO.getSubscriptionsByState(tenant, portal, null,
                new SearchParams(), null, null, null)));
    }
}
