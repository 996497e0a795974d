/*
 * Works inside a transaction that is rolled back after each test. It builds a tenant with a
 * current billing period, a product priced at 0.50 a unit in the tenant's channel, and a bundle
 * whose entitlement includes 10 units of that product. One user subscribes to that bundle. Each
 * test feeds usage through UsageWriter.write, then reads back the TenantUsage, UserUsage,
 * UserDailyUsage and TenantDailyUsage rows for that tenant and user. preProcess runs once the
 * setup data is flushed, before any write.
 */
package com.galvedex.service.impl;

import static org.junit.Assert.assertEquals;

import com.galvedex.model.AccountType;
import com.galvedex.model.Catalog;
import com.galvedex.model.CatalogProductBundle;
import com.galvedex.model.Channel;
import com.galvedex.model.ChannelReferenceCatalogRevision;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.Entitlement;
import com.galvedex.model.MediationRule;
import com.galvedex.model.Product;
import com.galvedex.model.ProductBundle;
import com.galvedex.model.ProductCharge;
import com.galvedex.model.RateCard;
import com.galvedex.model.RateCardCharge;
import com.galvedex.model.RateCardComponent;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceUsageType;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantHandle;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.service.UsageWriter;
import com.galvedex.usage.model.TenantDailyUsage;
import com.galvedex.usage.model.TenantUsage;
import com.galvedex.usage.model.UserDailyUsage;
import com.galvedex.usage.model.UserUsage;
import com.galvedex.utils.DateUtils;
import com.pelvaro.cpbm.platform.model.ProductUsageData;
import com.pelvaro.cpbm.platform.model.UsageData;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/**
 * The usage job's writer rates usage against the subscriptions' included units and the product's
 * price in the tenant's channel (10 units included, 0.50 a unit), adding to the period's and the
 * day's rows of the tenant and the user.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
@Transactional
public class UsageWriterImplTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Autowired
    private UsageWriter usageWriter;

    @Autowired
    private SessionFactory sessionFactory;

    private Tenant tenant;

    private Product product;

    /**
     * Links the tenant to the service instance that owns the product; the shared-handle test sets
     * its shared flag.
     */
    private TenantHandle handle;

    /**
     * Holds the subscription; other belongs to the same tenant but has none.
     */
    private User subscriber;

    private User other;

    private Subscription subscription;

    /**
     * Ten days before today, so usage written today falls inside the period.
     */
    private Date periodStart;

    private Date periodEnd;

    @Before
    public void pricedProductAndSubscription() {
        Session session = sessionFactory.getCurrentSession();
        // Gives every run distinct names and codes.
        String suffix = Long.toString(System.nanoTime());
        Date today = DateUtils.truncate(new Date());
        // With today truncated, the period runs from 10 days before it to the day 19 days after
        // it, passed through setMaxTime.
        periodStart = new Date(today.getTime() - 10 * DAY);
        periodEnd = DateUtils.setMaxTime(new Date(today.getTime() + 19 * DAY));
        // Revisions start 90 days back, before both the current period and the earlier one the
        // third test writes into, which starts 40 days back.
        Date longAgo = new Date(today.getTime() - 90 * DAY);
        CurrencyValue usd = (CurrencyValue) session.get(CurrencyValue.class, 1L);

        Catalog catalog = new Catalog();
        catalog.setName("uw-" + suffix);
        catalog.setCode("uw-" + suffix);
        session.save(catalog);
        Channel channel = new Channel();
        channel.setName("uw-" + suffix);
        channel.setCode("uw-" + suffix);
        channel.setCatalog(catalog);
        session.save(channel);
        tenant = new Tenant();
        tenant.setName("uw-" + suffix);
        tenant.setAccountType((AccountType) session.get(AccountType.class, 2L));
        tenant.setCurrency(usd);
        tenant.setSourceChannel(channel);
        session.save(tenant);
        // The statement for the current period.
        session.save(new AccountStatement(tenant, periodStart, periodEnd));
        ServiceInstance instance = new ServiceInstance();
        session.save(instance);
        handle = new TenantHandle(tenant, instance.getUuid(), null, TenantHandle.State.ACTIVE, null);
        session.save(handle);

        // the channel's revision prices the product, the reference revision it links to includes it
        Revision reference = new Revision(null, longAgo, null, null);
        Revision channelRevision = new Revision(catalog, longAgo, null, null);
        session.save(reference);
        session.save(channelRevision);
        ChannelReferenceCatalogRevision link = new ChannelReferenceCatalogRevision();
        link.setChannel(channel);
        link.setChannelRevision(channelRevision);
        link.setReferenceCatalogRevision(reference);
        // Ties the channel's revision to the reference revision, which is how entitlements and
        // mediation rules on the reference reach the channel's prices.
        session.save(link);
        product = new Product();
        product.setName("uw-" + suffix);
        product.setCode("uw-" + suffix);
        product.setUom("Hours");
        product.setDiscrete(false);
        product.setServiceInstance(instance);
        session.save(product);
        ServiceUsageType usageType = new ServiceUsageType();
        usageType.setUsageTypeName("uw-" + suffix);
        session.save(usageType);
        // Like the entitlement, the mediation rule sits on the reference revision, while the
        // product and bundle prices sit on the channel revision.
        MediationRule rule = new MediationRule();
        rule.setProduct(product);
        rule.setServiceUsageType(usageType);
        rule.setRevision(reference);
        session.save(rule);
        // The product price, 0.50 a unit in the tenant's currency, which every charged unit in the
        // tests is multiplied by.
        session.save(new ProductCharge(product, usd, catalog, new BigDecimal("0.50"), null, null, channelRevision));

        ProductBundle bundle = new ProductBundle();
        bundle.setName("uw-" + suffix);
        bundle.setCode("uw-" + suffix);
        RateCard rateCard = new RateCard();
        rateCard.setProductBundle(bundle);
        RateCardComponent component = new RateCardComponent();
        component.setRateCard(rateCard);
        // The component is both pointed at the rate card and added to its list, so both sides of
        // the association agree before the bundle is saved.
        rateCard.getRateCardComponents().add(component);
        bundle.setRateCard(rateCard);
        session.save(bundle);
        // The bundle's rate-card charge of 10; no amount asserted in the tests comes from it.
        session.save(new RateCardCharge(usd, catalog, BigDecimal.TEN, component, null, null, channelRevision));
        CatalogProductBundle catalogBundle = new CatalogProductBundle(catalog, bundle, null);
        catalogBundle.setRevision(channelRevision);
        session.save(catalogBundle);
        Entitlement entitlement = new Entitlement();
        entitlement.setProductBundle(bundle);
        entitlement.setProduct(product);
        // 10 units of the product are included per period; only usage beyond them is expected to
        // be charged.
        entitlement.setIncludedUnits(10);
        entitlement.setRevision(reference);
        session.save(entitlement);

        subscriber = user("uw-a-" + suffix);
        other = user("uw-b-" + suffix);
        subscription = new Subscription();
        subscription.setTenant(tenant);
        subscription.setUser(subscriber);
        subscription.setProductBundle(bundle);
        subscription.setState(Subscription.State.ACTIVE);
        // Activated at the start of the current period.
        subscription.setActivationDate(periodStart);
        session.save(subscription);
        // Flushed so that queries run in the same transaction see the rows; preProcess is then
        // called once, before any test writes.
        session.flush();
        usageWriter.preProcess();
    }

    @Test
    public void includedUnitsAreFreeAndTheRestIsChargedAtTheProductPrice() {
        // an unshared handle: the other user's usage does not use up the subscriber's units
        write(other, null, 5, periodStart, periodEnd, false);
        // Trace: 6 stays within the 10 included units and costs 0; 7 brings the total to 13, so 3
        // units cost 1.5; the last 2 are all over, costing 1.0. The subscriber ends with 15 units,
        // 5 of them chargeable, 2.5 spent.
        write(subscriber, subscription, 6, periodStart, periodEnd, false);
        write(subscriber, subscription, 7, periodStart, periodEnd, false);
        write(subscriber, subscription, 2, periodStart, periodEnd, false);

        TenantUsage tenantUsage = (TenantUsage) only("from TenantUsage u where u.tenant = :v", tenant);
        // The tenant total adds both users: 5 + 15 = 20 units, and 2.5 for the other user's 5
        // units with no subscription plus the subscriber's 2.5 makes 5.
        assertAmount("20", tenantUsage.getUsageToDate());
        assertAmount("5", tenantUsage.getSpendToDate());
        UserUsage userUsage = (UserUsage) only("from UserUsage u where u.user = :v", subscriber);
        assertAmount("15", userUsage.getUsageToDate());
        assertAmount("2.5", userUsage.getSpendToDate());
        UserDailyUsage daily = (UserDailyUsage) only("from UserDailyUsage u where u.user = :v", subscriber);
        assertAmount("15", daily.getDailyUsage());
        assertAmount("5", daily.getChargeableUsage());
        assertAmount("0.5", daily.getUnitPrice());
        assertAmount("2.5", daily.getDailySpend());
        // The daily row keeps the subscription the usage was written under.
        assertEquals(subscription.getId(), daily.getSubscriptionId());
        TenantDailyUsage tenantDaily = (TenantDailyUsage) only("from TenantDailyUsage u where u.tenant = :v", tenant);
        assertAmount("5", tenantDaily.getUsageOfDate());
    }

    @Test
    public void aSharedHandleCountsTheTenantsUsageAgainstTheTenantsUnits() {
        // Set after preProcess on the handle saved in setup, within the same session.
        handle.setShared(true);
        // The 8 units fall within the 10 included; the other user's 5 then find only 2 left, so 3
        // are charged at 0.50 = 1.5.
        write(subscriber, subscription, 8, periodStart, periodEnd, false);
        write(other, null, 5, periodStart, periodEnd, false);

        UserUsage otherUsage = (UserUsage) only("from UserUsage u where u.user = :v", other);
        assertAmount("5", otherUsage.getUsageToDate());
        assertAmount("1.5", otherUsage.getSpendToDate());
        UserDailyUsage otherDaily = (UserDailyUsage) only("from UserDailyUsage u where u.user = :v", other);
        assertAmount("3", otherDaily.getChargeableUsage());
        assertAmount("1.5", otherDaily.getDailySpend());
        TenantUsage tenantUsage = (TenantUsage) only("from TenantUsage u where u.tenant = :v", tenant);
        // Tenant totals: 8 + 5 = 13 units, and only the 1.5 charged to the other user.
        assertAmount("13", tenantUsage.getUsageToDate());
        assertAmount("1.5", tenantUsage.getSpendToDate());
    }

    @Test
    public void usageOfAnEndedPeriodIsDatedOnItsLastDayAndUnlimitedUnitsAreNotCharged() {
        // The previous period: 30 days ending one millisecond before the current period starts.
        Date lastStart = new Date(periodStart.getTime() - 30 * DAY);
        Date lastEnd = new Date(periodStart.getTime() - 1);
        // 40 units, far beyond the 10 included, with the unlimited flag set; no charge is
        // expected.
        write(subscriber, subscription, 40, lastStart, lastEnd, true);

        UserDailyUsage daily = (UserDailyUsage) only("from UserDailyUsage u where u.user = :v", subscriber);
        // The expected date is lastEnd truncated, the day before the current period starts, not
        // today.
        assertEquals(DateUtils.truncate(lastEnd).getTime(), daily.getUsageDate().getTime());
        assertAmount("40", daily.getDailyUsage());
        assertAmount("0", daily.getDailySpend());
        TenantUsage tenantUsage = (TenantUsage) only("from TenantUsage u where u.tenant = :v", tenant);
        // The tenant row carries the start of the period the usage was written with, not the
        // current statement's start.
        assertEquals(lastStart.getTime(), tenantUsage.getBillingPeriodStartDate().getTime());
        assertAmount("40", tenantUsage.getUsageToDate());
        assertAmount("0", tenantUsage.getSpendToDate());
    }

    private User user(String username) {
        User user = new User();
        user.setUserName(username);
        user.setTenant(tenant);
        sessionFactory.getCurrentSession().save(user);
        return user;
    }

    /**
     * Wraps one ProductUsageData in one UsageData and hands the writer a one-entry map. Each call
     * uses the same reference id, and the subscription id stays null for usage with no
     * subscription.
     */
    private void write(User user, Subscription from, double quantity, Date start, Date end, boolean unlimited) {
        UsageData usageData = new UsageData();
        usageData.setReferenceId("uw-record");
        usageData.setTenantId(tenant.getId());
        usageData.setUserId(user.getId());
        ProductUsageData productUsage = new ProductUsageData(usageData);
        productUsage.setProductId(product.getId());
        productUsage.setUsageUnit("Hours");
        productUsage.setDailyUsage(quantity);
        productUsage.setSubscriptionId(from == null ? null : from.getId());
        productUsage.setHasUnlimitedEntitlement(unlimited);
        productUsage.setBillingStartDate(start);
        productUsage.setBillingEndDate(end);
        usageWriter.write(Collections.singletonMap(usageData, Collections.singletonList(productUsage)));
    }

    private Object only(String hql, Object value) {
        // Runs in the test's own transaction, so it sees rows the writer saved but that are not
        // committed.
        List<?> rows = sessionFactory.getCurrentSession().createQuery(hql).setParameter("v", value).list();
        // Exactly one row must match, which also shows that repeated writes added to one row
        // rather than inserting new ones.
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // stripTrailingZeros lets 2.50 equal 2.5, and toPlainString keeps a result such as 20 from
        // printing as 2E+1.
        assertEquals(expected, actual.stripTrailingZeros().toPlainString());
    }
}
