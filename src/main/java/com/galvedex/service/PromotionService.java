/*
 * Declares campaign promotions, the tokens generated for them, the signups a token can be issued
 * against, and the promotions applied to tenants. Lookups run by token code, campaign code,
 * campaign id or email. createTenantPromotion is the one method declared to throw the trial
 * exceptions. Discount methods work in BigDecimal amounts.
 */
package com.galvedex.service;

import com.galvedex.model.CampaignPromotion;
import com.galvedex.model.Channel;
import com.galvedex.model.PromotionSignup;
import com.galvedex.model.PromotionToken;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantPromotion;
import com.galvedex.service.exceptions.TrialCodeInvalidException;
import com.galvedex.service.exceptions.TrialMaxAccountReachedException;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Campaign promotions, their tokens, signups and tenant discounts.
 */
public interface PromotionService {

    CampaignPromotion locatePromotionByToken(String tokenCode);

    List<CampaignPromotion> listCampaignPromotions(int page, int perPage);

    CampaignPromotion createCampaign(CampaignPromotion cp);

    CampaignPromotion mergeCampaignPromotion(CampaignPromotion cp);

    CampaignPromotion locateCampaignByCode(String campaignCode);

    CampaignPromotion locateCampaignById(String campaignId);

    /**
     * There are two overloads: by campaign code with a signup, or by the CampaignPromotion alone.
     */
    PromotionToken generatePromotionalToken(String campaignCode, PromotionSignup signup);

    PromotionToken saveToken(PromotionToken token);

    boolean validatePromotionalToken(String tokenCode);

    PromotionToken locatePromotionTokenByCode(String tokenCode);

    PromotionSignup locatePromotionSignUpByCode(String tokenCode);

    PromotionSignup locatePromotionSignUpByEmail(String email);

    Currency getPromotionalCurrency(String trialCode);

    PromotionToken generatePromotionalToken(CampaignPromotion campaignPromotion);

    List<PromotionToken> listTokensByCampaign(CampaignPromotion promotion);

    List<PromotionToken> listTokensByCampaign(CampaignPromotion promotion, Integer page, Integer perPage);

    /**
     * Declares TrialCodeInvalidException and TrialMaxAccountReachedException, the same pair as
     * TrialService.registerTrialAccount.
     */
    TenantPromotion createTenantPromotion(String promoteCode, Tenant tenant)
            throws TrialCodeInvalidException, TrialMaxAccountReachedException;

    BigDecimal getDiscountAmountForTenant(CampaignPromotion promotion, Tenant tenant);

    void terminateTenantPromotion(Tenant tenant);

    TenantPromotion findActiveTenantPromotionAsOf(Tenant tenant, Date date);

    /**
     * Takes the tenant promotion and the BigDecimal amount used, and returns nothing.
     */
    void discountTakenForPromotion(TenantPromotion tenantPromotion, BigDecimal discountAmountUsed);

    TenantPromotion findTenantPromotionForTrialTenant(Tenant tenant);

    Boolean isChannelContainsPromotion(Channel sourceChannel);

    /**
     * Channels are given by id and discounts as a map from a String currency key to a BigDecimal
     * amount. editCampaignPromotion takes the same shape and declares IllegalArgumentException.
     */
    CampaignPromotion createCampaignPromotion(CampaignPromotion campaignPromotion, List<String> channelIds,
            Map<String, BigDecimal> currencyDiscountMap);

    CampaignPromotion editCampaignPromotion(CampaignPromotion campaignPromotion, List<String> channelIds,
            Map<String, BigDecimal> currencyDiscountMap) throws IllegalArgumentException;

    Boolean isValidPromotion(String promoCode, String channelCode);

    Channel findAptChannel(String promoCode);
}
