/*
 * Hibernate DAO that finds the discount amount a campaign promotion grants in one currency. It
 * puts both campaignPromotion and currencyValue in one conditions map, so both must match, and
 * hands the map to the inherited findDistinctByCriteria.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.CampaignPromotion;
import com.galvedex.model.CampaignPromotionDiscountAmount;
import com.galvedex.model.CurrencyValue;
import com.galvedex.persistence.CampaignPromotionDiscountAmountDAO;

import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("campaignPromotionDiscountAmountDAO")
public class CampaignPromotionDiscountAmountDAOImpl extends GenericHibernateDAO<CampaignPromotionDiscountAmount>
        implements CampaignPromotionDiscountAmountDAO {

    @Override
    public CampaignPromotionDiscountAmount findByCampaignAndCurrency(CampaignPromotion campaignPromotion,
            CurrencyValue currency) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("campaignPromotion", campaignPromotion);
        conditions.put("currencyValue", currency);
        return findDistinctByCriteria(conditions);
    }
}
