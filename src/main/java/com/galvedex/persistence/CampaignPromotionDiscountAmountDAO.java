/*
 * Finds the discount amount a campaign promotion sets for one currency, on top of what GenericDAO
 * provides.
 */
package com.galvedex.persistence;

import com.galvedex.model.CampaignPromotion;
import com.galvedex.model.CampaignPromotionDiscountAmount;
import com.galvedex.model.CurrencyValue;

public interface CampaignPromotionDiscountAmountDAO extends GenericDAO<CampaignPromotionDiscountAmount> {

    CampaignPromotionDiscountAmount findByCampaignAndCurrency(CampaignPromotion campaignPromotion, CurrencyValue currency);
}
