package com.galvedex.persistence;

import com.galvedex.model.PromotionToken;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantPromotion;

import java.util.Date;
import java.util.List;

/**
 * An active promotion is one that has not ended. findByTenantAndActiveAsOf also needs a start on
 * or before the date.
 */
public interface TenantPromotionDAO extends GenericDAO<TenantPromotion> {

    /**
     * Promotions redeemed with the token that have not ended yet (no end date, or one in the
     * future).
     */
    List<TenantPromotion> findActivePromotionByPromotionToken(PromotionToken promotionToken);

    /**
     * The tenant's promotion that has started by the date and not ended at it, the latest started
     * if several; null if none.
     */
    TenantPromotion findByTenantAndActiveAsOf(Tenant tenant, Date date);

    /**
     * The tenant's latest promotion of a trial campaign, or null.
     */
    TenantPromotion findTenantPromotionForTrial(Tenant tenant);
}
