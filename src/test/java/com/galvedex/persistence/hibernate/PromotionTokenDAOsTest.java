/*
 * Saves one campaign with two tokens whose codes differ only in case. It then checks the token
 * lookup by code, the signup lookups by token and by email, and which tenant promotions of a token
 * are reported as active. Each test adds its own signups or tenant promotions on top of the tokens
 * saved before it, and the class transaction rolls all of it back.
 */
package com.galvedex.persistence.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galvedex.model.CampaignPromotion;
import com.galvedex.model.PromotionSignup;
import com.galvedex.model.PromotionToken;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantPromotion;
import com.galvedex.persistence.CampaignPromotionDAO;
import com.galvedex.persistence.PromotionSignupDAO;
import com.galvedex.persistence.PromotionTokenDAO;
import com.galvedex.persistence.TenantDAO;
import com.galvedex.persistence.TenantPromotionDAO;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/**
 * Promotion tokens looked up by code, the signups they were issued for, and the tenant promotions
 * still running on a token.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
@Transactional
public class PromotionTokenDAOsTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @Autowired
    private CampaignPromotionDAO campaignPromotionDAO;

    @Autowired
    private PromotionTokenDAO promotionTokenDAO;

    @Autowired
    private PromotionSignupDAO promotionSignupDAO;

    @Autowired
    private TenantPromotionDAO tenantPromotionDAO;

    @Autowired
    private TenantDAO tenantDAO;

    private PromotionToken upper;

    private PromotionToken lower;

    @Before
    public void saveTokens() {
        CampaignPromotion campaign = new CampaignPromotion();
        campaign.setCode("pt-campaign");
        // The campaign is saved before the tokens that reference it.
        campaignPromotionDAO.save(campaign);
        upper = promotionTokenDAO.save(new PromotionToken(campaign, "PtCode42"));
        lower = promotionTokenDAO.save(new PromotionToken(campaign, "ptcode42"));
        promotionTokenDAO.flush();
    }

    @Test
    public void findByCodeMatchesTheExactCase() {
        assertEquals(lower.getId(), promotionTokenDAO.findByCode("ptcode42").getId());
        assertEquals(upper.getId(), promotionTokenDAO.findByCode("PtCode42").getId());
        // An all upper-case code matches neither token, so the lookup does not ignore case.
        assertNull(promotionTokenDAO.findByCode("PTCODE42"));
    }

    @Test
    public void signupsAreFoundByTokenAndByTheirLatestEmail() {
        PromotionSignup first = signup("a@pt.example", upper);
        PromotionSignup second = signup("b@pt.example", lower);
        // A second signup with the first email and no token, saved after the first.
        PromotionSignup again = signup("a@pt.example", null);
        promotionSignupDAO.flush();

        assertEquals(first.getId(), promotionSignupDAO.findByToken(upper).getId());
        assertEquals(second.getId(), promotionSignupDAO.findByToken(lower).getId());
        // A null token finds nothing, even though one saved signup has no token.
        assertNull(promotionSignupDAO.findByToken(null));
        // Two signups share this email, and the one saved later is returned.
        assertEquals(again.getId(), promotionSignupDAO.findByEmail("a@pt.example").getId());
        assertEquals(second.getId(), promotionSignupDAO.findByEmail("b@pt.example").getId());
        assertNull(promotionSignupDAO.findByEmail("c@pt.example"));
    }

    @Test
    public void onlyUnendedPromotionsOfTheTokenAreActive() {
        long now = System.currentTimeMillis();
        // All four promotions start ten days back, so whether each is active depends only on its
        // end date and token.
        TenantPromotion open = tenantPromotion(upper, now - 10 * DAY, null);
        TenantPromotion endsTomorrow = tenantPromotion(upper, now - 10 * DAY, new Date(now + DAY));
        // Ended a day ago, so it is not active.
        tenantPromotion(upper, now - 10 * DAY, new Date(now - DAY));
        // Open-ended, but on the other token.
        tenantPromotion(lower, now - 10 * DAY, null);
        tenantPromotionDAO.flush();

        // Compared as sets of ids, since the order of the result is not checked.
        Set<Long> ids = new HashSet<Long>();
        for (TenantPromotion promotion : tenantPromotionDAO.findActivePromotionByPromotionToken(upper)) {
            ids.add(promotion.getId());
        }
        Set<Long> expected = new HashSet<Long>();
        expected.add(open.getId());
        expected.add(endsTomorrow.getId());
        assertEquals(expected, ids);
    }

    private PromotionSignup signup(String email, PromotionToken token) {
        PromotionSignup signup = new PromotionSignup();
        signup.setEmail(email);
        signup.setPromotionToken(token);
        return promotionSignupDAO.save(signup);
    }

    private TenantPromotion tenantPromotion(PromotionToken token, long start, Date end) {
        // Every promotion goes to tenant 1.
        Tenant tenant = tenantDAO.find(1L);
        TenantPromotion promotion = new TenantPromotion();
        promotion.setTenant(tenant);
        promotion.setPromotionToken(token);
        promotion.setStartDate(new Date(start));
        promotion.setEndDate(end);
        return tenantPromotionDAO.save(promotion);
    }
}
