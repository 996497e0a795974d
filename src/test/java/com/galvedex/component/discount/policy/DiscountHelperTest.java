/*
 * Checks which tenant promotion the percent discount engine applies to a 200 invoice over a 30-day
 * service period that starts at test time. Each test gets a fresh tenant from the @Before method
 * and adds promotions with chosen start and end dates through promotion(). assertDiscount then
 * flushes and clears the session, so the engine works from database rows, and compares the
 * discount as a plain string. Spring rolls back each test's transaction, so the tenant and its
 * promotions never reach another test.
 */
package com.galvedex.component.discount.policy;

import static org.junit.Assert.assertEquals;

import com.galvedex.component.rate.filter.RateAdjuster;
import com.galvedex.model.AccountType;
import com.galvedex.model.CampaignPromotion;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.Invoice;
import com.galvedex.model.InvoiceItem;
import com.galvedex.model.PromotionToken;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantPromotion;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/**
 * The promotion a billing run discounts an invoice by, as the percent discount engine finds it
 * through DiscountHelper: the tenant's promotion in force for part of the service period, of
 * several the latest started. The invoice is 200 and each promotion takes its own percentage.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
@Transactional
public class DiscountHelperTest {

    /**
     * The long literal matters: with an int DAY, 30 * DAY would be 2,592,000,000, which overflows
     * int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Autowired
    @Qualifier("percentDiscountEngine")
    private RateAdjuster percentDiscountEngine;

    @Autowired
    private SessionFactory sessionFactory;

    private Tenant tenant;

    private long start;

    private long end;

    @Before
    public void saveTenant() {
        Session session = sessionFactory.getCurrentSession();
        tenant = new Tenant();
        tenant.setName("dh-tenant");
        // Account type 2 and currency 1 are read from the seed data, not created here.
        tenant.setAccountType((AccountType) session.get(AccountType.class, 2L));
        tenant.setCurrency((CurrencyValue) session.get(CurrencyValue.class, 1L));
        session.save(tenant);
        start = System.currentTimeMillis();
        // Every promotion date below is an offset from these two bounds.
        end = start + 30 * DAY;
    }

    @Test
    public void thePromotionInForceInThePeriodIsFoundAndNoneInForceGivesNone() {
        // One ends a day before the period and the other starts a day after it, so neither is in
        // force and the discount is 0.
        promotion("30", start - 20 * DAY, start - DAY);
        promotion("40", end + DAY, null);
        assertDiscount("0");

        // This one started before the period and has no end, so 10 percent of 200 gives 20.
        promotion("10", start - 10 * DAY, null);
        assertDiscount("20");
    }

    @Test
    public void ofSeveralInForceTheLatestStartedWins() {
        // All three overlap the period, and the 25 percent one started latest at start plus 5
        // days, so 25 percent of 200 gives 50.
        promotion("10", start - 10 * DAY, null);
        promotion("25", start + 5 * DAY, end + 5 * DAY);
        promotion("40", start - 5 * DAY, start + DAY);
        assertDiscount("50");
    }

    private void promotion(String percentOff, long from, Long until) {
        Session session = sessionFactory.getCurrentSession();
        CampaignPromotion campaign = new CampaignPromotion();
        // The code and the token value both come from the percentage, so promotions within one
        // test differ by their percentage.
        campaign.setCode("dh-" + percentOff);
        campaign.setDiscountType(CampaignPromotion.DiscountType.PERCENTAGE);
        campaign.setPercentOff(new BigDecimal(percentOff));
        session.save(campaign);
        PromotionToken token = new PromotionToken(campaign, "dh-" + percentOff);
        session.save(token);
        TenantPromotion promotion = new TenantPromotion();
        promotion.setTenant(tenant);
        promotion.setPromotionToken(token);
        promotion.setStartDate(new Date(from));
        // A null until saves an open-ended promotion.
        promotion.setEndDate(until == null ? null : new Date(until));
        session.save(promotion);
    }

    /** Previews the discount of a 200 invoice of the tenant as the billing run loads it. */
    private void assertDiscount(String expected) {
        Session session = sessionFactory.getCurrentSession();
        // The flush writes the promotions, and the clear drops the cached objects so the tenant
        // and its promotions are read back from the database.
        session.flush();
        session.clear();
        Invoice invoice = new Invoice((Tenant) session.get(Tenant.class, tenant.getId()), null, null, new Date(start),
                new Date(end), Invoice.Type.Subscription, null);
        invoice.setAmount(new BigDecimal("200"));
        BigDecimal discount = percentDiscountEngine.compute(invoice, new ArrayList<InvoiceItem>(), new Date(start),
                new Date(end), true);
        // stripTrailingZeros and toPlainString turn a result such as 20.00 into "20", so the check
        // ignores the scale the engine returns.
        assertEquals(expected, discount.stripTrailingZeros().toPlainString());
    }
}
