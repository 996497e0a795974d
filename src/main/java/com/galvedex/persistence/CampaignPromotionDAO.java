package com.galvedex.persistence;

import com.galvedex.model.CampaignPromotion;

import java.util.List;

/**
 * Campaign promotion lookups added to the generic DAO operations.
 */
public interface CampaignPromotionDAO extends GenericDAO<CampaignPromotion> {

    /**
     * The campaign with exactly this code (case-sensitive), or null.
     */
    CampaignPromotion findByCode(String code);

    /**
     * Pages are 1-based; a page or perPage below 1 returns every campaign.
     */
    List<CampaignPromotion> getCampaignPromotions(int page, int perPage);
}
