/*
 * Finds the promotion signup for an email address or a promotion token. A null argument returns
 * null at once; otherwise the matching row with the highest id is returned through the shared
 * latest helper.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.PromotionSignup;
import com.galvedex.model.PromotionToken;
import com.galvedex.persistence.PromotionSignupDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("promotionSignupDAO")
public class PromotionSignupDAOImpl extends GenericHibernateDAO<PromotionSignup> implements PromotionSignupDAO {

    @Override
    public PromotionSignup findByEmail(String email) {
        // Returning early keeps a null email from reaching the criteria as a condition.
        if (email == null) {
            return null;
        }
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("email", email);
        return latest(conditions);
    }

    @Override
    public PromotionSignup findByToken(PromotionToken token) {
        if (token == null) {
            return null;
        }
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("promotionToken", token);
        return latest(conditions);
    }

    /**
     * Nothing keeps an address from signing up twice (the check is a setting), so the newest row
     * is taken.
     */
    private PromotionSignup latest(Map<String, Object> conditions) {
        SearchParams params = new SearchParams();
        // Descending id with one result picks the newest row; for ids 3 and 8 on the same address,
        // 8 is returned.
        params.setOrderBy("id", SearchParams.Order.DESC);
        params.setMaxResults(1);
        return first(findByCriteria(params, conditions));
    }
}
