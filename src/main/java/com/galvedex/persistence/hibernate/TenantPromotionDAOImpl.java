/*
 * Queries the promotions of tenants in HQL through the base class's findByQuery. A promotion
 * counts as active while its end date is null or later than the reference time. The two
 * single-result finders sort by start date, newest first, cap the result at one row through
 * latestStarted and take it with first, so the latest-started match wins when several overlap.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.PromotionToken;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantPromotion;
import com.galvedex.persistence.TenantPromotionDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("tenantPromotionDAO")
public class TenantPromotionDAOImpl extends GenericHibernateDAO<TenantPromotion> implements TenantPromotionDAO {

    @Override
    public List<TenantPromotion> findActivePromotionByPromotionToken(PromotionToken promotionToken) {
        Map<String, Object> params = getConditionsTemplate();
        params.put("token", promotionToken);
        // The time is read once per call; since the end test is strictly later, a promotion ending
        // at exactly this moment is already inactive.
        params.put("now", new Date());
        return findByQuery("from TenantPromotion tp where tp.promotionToken = :token"
                + " and (tp.endDate is null or tp.endDate > :now)", params, null);
    }

    @Override
    public TenantPromotion findByTenantAndActiveAsOf(Tenant tenant, Date date) {
        Map<String, Object> params = getConditionsTemplate();
        params.put("tenant", tenant);
        params.put("date", date);
        // Start is inclusive and end exclusive: a promotion starting at date counts, and one
        // ending at date does not.
        return first(findByQuery("from TenantPromotion tp where tp.tenant = :tenant and tp.startDate <= :date"
                + " and (tp.endDate is null or tp.endDate > :date)", params, latestStarted()));
    }

    @Override
    public TenantPromotion findTenantPromotionForTrial(Tenant tenant) {
        Map<String, Object> params = getConditionsTemplate();
        params.put("tenant", tenant);
        return first(findByQuery("from TenantPromotion tp where tp.tenant = :tenant"
                + " and tp.promotionToken.campaignPromotions.trial = true", params, latestStarted()));
    }

    private SearchParams latestStarted() {
        SearchParams params = new SearchParams();
        params.setOrderBy("tp.startDate", SearchParams.Order.DESC);
        params.setMaxResults(1);
        return params;
    }
}
