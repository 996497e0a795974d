/*
 * Before each test, the setup saves a second tenant, products cpu (Hours) and disk (GB), and a
 * bundle whose entitlement grants 10 cpu units under a revision dated 2019. It also saves a
 * subscription of tenant 1 to that bundle and five daily usage rows. Three of the rows fall in
 * January 2020 for tenant 1, one falls in February, and one belongs to the other tenant. Each test
 * asks getAggregatedProductUsage about the billing period that holds JAN_15 and checks row counts
 * and cells by their column index. Every row is rolled back with the test's transaction.
 */
package com.galvedex.persistence.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galvedex.model.AccountType;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.Entitlement;
import com.galvedex.model.Product;
import com.galvedex.model.ProductBundle;
import com.galvedex.model.Revision;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.usage.model.UsageFetchLevel;
import com.galvedex.usage.model.UserDailyUsage;
import com.galvedex.usage.persistence.UserDailyUsageDAO;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.annotation.Transactional;

/**
 * Usage of the billing period summed per subscription and product, in the row layout
 * UsageServiceImpl reads: 2 raw usage, 3 rated usage, 4 entitlement, 5 unit, 8 conversion factor,
 * 9 subscription uuid, 10 product code, 11 currency code.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
@Transactional
public class UserDailyUsageDAOImplTest {

    /**
     * Month 0 is January in GregorianCalendar; the 15th falls inside the January period that
     * usage() stores, which runs from the 1st to the 28th at 23:59:59.
     */
    private static final Date JAN_15 = new GregorianCalendar(2020, 0, 15).getTime();

    @Autowired
    private UserDailyUsageDAO userDailyUsageDAO;

    @Autowired
    private SessionFactory sessionFactory;

    private Tenant tenant;

    private User root;

    private User portal;

    private Product cpu;

    private Product disk;

    private Subscription subscription;

    @Before
    public void saveUsage() {
        Session session = sessionFactory.getCurrentSession();
        // Seeded tenant 1 and users 1 and 2.
        tenant = (Tenant) session.get(Tenant.class, 1L);
        root = (User) session.get(User.class, 1L);
        portal = (User) session.get(User.class, 2L);
        // A second tenant whose 50 cpu units must be left out of every tenant-level query but
        // counted at level ALL.
        Tenant other = new Tenant();
        other.setName("udu-other");
        other.setAccountType((AccountType) session.get(AccountType.class, 2L));
        other.setCurrency((CurrencyValue) session.get(CurrencyValue.class, 1L));
        session.save(other);

        cpu = product("udu-cpu", "Hours");
        disk = product("udu-disk", "GB");
        ProductBundle bundle = new ProductBundle();
        bundle.setName("udu-bundle");
        session.save(bundle);
        // The revision is dated 1 January 2019, ahead of the 2020 periods, and the entitlement
        // below hangs on it.
        Revision revision = new Revision(null, new GregorianCalendar(2019, 0, 1).getTime(), null, root);
        session.save(revision);
        Entitlement entitlement = new Entitlement();
        entitlement.setProductBundle(bundle);
        entitlement.setProduct(cpu);
        entitlement.setRevision(revision);
        // These 10 included units are what the cpu row reports as its entitlement; disk has no
        // entitlement, so its row shows 0.
        entitlement.setIncludedUnits(10);
        session.save(entitlement);
        subscription = new Subscription();
        subscription.setTenant(tenant);
        subscription.setUser(root);
        subscription.setProductBundle(bundle);
        session.save(subscription);

        // Two January cpu days under the subscription sum to 3 + 4 = 7 units and 0.30 + 0.40 =
        // 0.70 spend.
        usage(tenant, root, cpu, subscription, 0, 3, "0.30");
        usage(tenant, root, cpu, subscription, 0, 4, "0.40");
        // portal's disk usage has no subscription, so its row carries a null subscription uuid.
        usage(tenant, portal, disk, null, 0, 5, "1.00");
        // Falls in February's period; were it counted, cpu would read 107 units and 10.70 spend.
        usage(tenant, root, cpu, subscription, 1, 100, "10.00");
        usage(other, root, cpu, null, 0, 50, "5.00");
        // Writes all rows before the tests read them back through the DAO.
        session.flush();
    }

    @Test
    public void tenantUsageIsSummedPerProductInTheBillingPeriod() {
        // No user, no order and no product filter: tenant 1's January usage comes back as one row
        // per product, cpu first.
        List<Object[]> rows = userDailyUsageDAO.getAggregatedProductUsage(tenant, null, JAN_15, UsageFetchLevel.TENANT,
                null, true, null);
        assertEquals(2, rows.size());
        assertRow(rows.get(0), "udu-cpu", "7", "0.70", "10", "Hours", subscription.getUuid());
        assertRow(rows.get(1), "udu-disk", "5", "1.00", "0", "GB", null);
    }

    @Test
    public void levelProductsAndOrderNarrowAndSortTheRows() {
        // Ordered by raw_usage, disk's 5 units come before cpu's 7.
        List<Object[]> byRawUsage = userDailyUsageDAO.getAggregatedProductUsage(tenant, null, JAN_15,
                UsageFetchLevel.TENANT, "raw_usage", true, null);
        assertEquals("udu-disk", byRawUsage.get(0)[10]);
        assertEquals("udu-cpu", byRawUsage.get(1)[10]);

        // A product list limits the rows to the products named.
        List<Object[]> diskOnly = userDailyUsageDAO.getAggregatedProductUsage(tenant, null, JAN_15,
                UsageFetchLevel.TENANT, null, true, Arrays.asList(disk));
        assertEquals(1, diskOnly.size());
        assertEquals("udu-disk", diskOnly.get(0)[10]);

        // At level USER with portal, only portal's disk usage is left.
        List<Object[]> portalOnly = userDailyUsageDAO.getAggregatedProductUsage(tenant, portal, JAN_15,
                UsageFetchLevel.USER, null, true, null);
        assertEquals(1, portalOnly.size());
        assertEquals("udu-disk", portalOnly.get(0)[10]);

        // Across all tenants there are 3 rows: tenant 1's cpu and disk, plus the other tenant's
        // cpu row, which has no subscription and stays a row of its own; the February row still
        // drops out.
        assertEquals(3, userDailyUsageDAO.getAggregatedProductUsage(null, null, JAN_15, UsageFetchLevel.ALL, null,
                true, null).size());
    }

    /**
     * Amounts are compared with compareTo, so a value such as 0.7 matches 0.70 whatever scale the
     * query returns, where BigDecimal.equals would fail.
     */
    private void assertRow(Object[] row, String code, String raw, String rated, String entitlement, String unit,
            String subscriptionUuid) {
        assertEquals(code, row[10]);
        assertEquals(0, new BigDecimal(raw).compareTo((BigDecimal) row[2]));
        assertEquals(0, new BigDecimal(rated).compareTo((BigDecimal) row[3]));
        assertEquals(0, new BigDecimal(entitlement).compareTo((BigDecimal) row[4]));
        assertEquals(unit, row[5]);
        // The conversion factor is expected to be 1 for both products.
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) row[8]));
        // Rows of usage without a subscription must carry a null uuid, not some placeholder value.
        if (subscriptionUuid == null) {
            assertNull(row[9]);
        } else {
            assertEquals(subscriptionUuid, row[9]);
        }
        // The currency code comes from the query and is expected to be USD for these rows.
        assertEquals("USD", row[11]);
    }

    /**
     * The code doubles as the name, and unit goes in as the product's unit of measure.
     */
    private Product product(String code, String unit) {
        Product product = new Product();
        product.setName(code);
        product.setCode(code);
        product.setUom(unit);
        sessionFactory.getCurrentSession().save(product);
        return product;
    }

    /** A day of January 2020 (or of February with monthOffset 1), in that month's billing period. */
    private void usage(Tenant owner, User user, Product product, Subscription from, int monthOffset, int quantity,
            String spend) {
        // Fields are set by name through ReflectionTestUtils, so each string here must match a
        // field of UserDailyUsage exactly.
        UserDailyUsage usage = new UserDailyUsage();
        ReflectionTestUtils.setField(usage, "tenant", owner);
        ReflectionTestUtils.setField(usage, "user", user);
        ReflectionTestUtils.setField(usage, "productId", product.getId());
        ReflectionTestUtils.setField(usage, "subscriptionId", from == null ? null : from.getId());
        // Usage on the 10th of the month, inside the period from the 1st to the 28th at 23:59:59
        // set just below; monthOffset 1 gives 10 February in the February period.
        ReflectionTestUtils.setField(usage, "usageDate", new GregorianCalendar(2020, monthOffset, 10).getTime());
        ReflectionTestUtils.setField(usage, "dailyUsage", new BigDecimal(quantity));
        ReflectionTestUtils.setField(usage, "dailySpend", new BigDecimal(spend));
        ReflectionTestUtils.setField(usage, "billingPeriodStartDate", new GregorianCalendar(2020, monthOffset, 1).getTime());
        ReflectionTestUtils.setField(usage, "billingPeriodEndDate",
                new GregorianCalendar(2020, monthOffset, 28, 23, 59, 59).getTime());
        userDailyUsageDAO.save(usage);
    }
}
