/*
 * Hibernate DAO for campaign promotions, which finds one by its exact code or lists them a page at
 * a time. findByCode narrows the database match in Java. getCampaignPromotions turns a 1-based
 * page number into a start row for the inherited findAll.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.CampaignPromotion;
import com.galvedex.persistence.CampaignPromotionDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("campaignPromotionDAO")
public class CampaignPromotionDAOImpl extends GenericHibernateDAO<CampaignPromotion> implements CampaignPromotionDAO {

    @Override
    public CampaignPromotion findByCode(String code) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("code", code);
        // The column compares case-insensitively in MariaDB, so the exact code is picked here.
        for (CampaignPromotion promotion : findByCriteria(null, conditions)) {
            // The comparison is exact and case-sensitive, so a code stored as SUMMER10 is not
            // returned for summer10. With no exact match, the result is null.
            if (promotion.getCode().equals(code)) {
                return promotion;
            }
        }
        return null;
    }

    @Override
    public List<CampaignPromotion> getCampaignPromotions(int page, int perPage) {
        SearchParams params = new SearchParams();
        // Paging is set only when both values are at least 1; otherwise no start or limit is set.
        // Example: page 3 with perPage 20 starts at row 40.
        if (page >= 1 && perPage >= 1) {
            params.setStart((page - 1) * perPage);
            params.setMaxResults(perPage);
        }
        return findAll(params);
    }
}
