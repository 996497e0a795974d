/*
 * Finds a promotion token by its exact code and lists the tokens linked to a campaign promotion,
 * with or without search parameters for ordering and paging.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.CampaignPromotion;
import com.galvedex.model.PromotionToken;
import com.galvedex.persistence.PromotionTokenDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("promotionTokenDAO")
public class PromotionTokenDAOImpl extends GenericHibernateDAO<PromotionToken> implements PromotionTokenDAO {

    @Override
    public PromotionToken findByCode(String code) {
        // A null code returns null before any query runs.
        if (code == null) {
            return null;
        }
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("code", code);
        // Codes are drawn from upper and lower case letters, but the column compares
        // case-insensitively in MariaDB, so the exact code is picked here.
        for (PromotionToken token : findByCriteria(null, conditions)) {
            // Example: looking up aBc when the query also returns ABC and abc yields only the row
            // whose code is exactly aBc; with no exact match the result is null.
            if (token.getCode().equals(code)) {
                return token;
            }
        }
        return null;
    }

    @Override
    public List<PromotionToken> findAllByCampaign(CampaignPromotion campaignPromotion) {
        // The one-argument form passes fresh default SearchParams rather than null.
        return findAllByCampaign(campaignPromotion, new SearchParams());
    }

    @Override
    public List<PromotionToken> findAllByCampaign(CampaignPromotion campaignPromotion, SearchParams params) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("campaignPromotions", campaignPromotion);
        return findByCriteria(params, conditions);
    }
}
