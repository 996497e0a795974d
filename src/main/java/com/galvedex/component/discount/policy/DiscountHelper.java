package com.galvedex.component.discount.policy;

import java.util.Date;

import com.galvedex.model.CampaignPromotion;
import com.galvedex.model.Invoice;
import com.galvedex.model.TenantPromotion;

/**
 * Finds the promotion that discounts an invoice and says whether renewal invoices may be discounted.
 */
public class DiscountHelper {

    /**
     * The invoice constructor always sets this to true.
     */
    private final boolean renewalCanBeDiscounted;

    private TenantPromotion tenantPromotion;

    /** A helper for discounts that come from no promotion. */
    public DiscountHelper(boolean renewalCanBeDiscounted) {
        this.renewalCanBeDiscounted = renewalCanBeDiscounted;
    }

    /**
     * Looks up the promotion of the invoice's tenant that is in force for part of the service period;
     * of several, the one that started last. Promotions discount renewals as well.
     */
    public DiscountHelper(Invoice invoice, Date serviceStart, Date serviceEnd) {
        this(true);
        for (TenantPromotion candidate : invoice.getTenant().getTenantPromotions()) {
            // A promotion counts when it starts on or before serviceEnd and either has no end or
            // ends after serviceStart. For example, one ending exactly at serviceStart does not
            // count.
            boolean inForce = candidate.getStartDate() != null && !candidate.getStartDate().after(serviceEnd)
                    && (candidate.getEndDate() == null || candidate.getEndDate().after(serviceStart));
            // Only a strictly later start replaces the current choice. Of two promotions with
            // equal start dates, the first met in iteration stays.
            if (inForce && (tenantPromotion == null || candidate.getStartDate().after(tenantPromotion.getStartDate()))) {
                tenantPromotion = candidate;
            }
        }
    }

    /** The tenant promotion found, or null. */
    public TenantPromotion getTenantPromotion() {
        return tenantPromotion;
    }

    /** The campaign of the tenant promotion found, or null. */
    public CampaignPromotion getPromotion() {
        // A found promotion must carry a promotion token, or this throws NullPointerException.
        return tenantPromotion == null ? null : tenantPromotion.getPromotionToken().getCampaignPromotion();
    }

    public boolean renewalCanBeDiscounted() {
        return renewalCanBeDiscounted;
    }
}
