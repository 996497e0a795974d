/*
 * Reads promotion tokens by their exact code, or lists those of a campaign, with and without
 * search params.
 */
package com.galvedex.persistence;

import com.galvedex.model.CampaignPromotion;
import com.galvedex.model.PromotionToken;
import com.galvedex.portal.config.SearchParams;

import java.util.List;

public interface PromotionTokenDAO extends GenericDAO<PromotionToken> {

    /**
     * The token with exactly this code (case-sensitive), or null.
     */
    PromotionToken findByCode(String code);

    List<PromotionToken> findAllByCampaign(CampaignPromotion campaignPromotion);

    /**
     * The same campaign lookup as the overload above, shaped further by the given search params.
     */
    List<PromotionToken> findAllByCampaign(CampaignPromotion campaignPromotion, SearchParams params);
}
