package com.galvedex.component.discount.policy;

import org.springframework.beans.factory.annotation.Autowired;

import com.galvedex.component.rate.filter.RateAdjuster;
import com.galvedex.service.PromotionService;

/**
 * Base of the rate adjusters that discount an invoice.
 */
public abstract class DiscountEngine implements RateAdjuster {

    /**
     * Field-injected by Spring, so it stays null in instances created with new outside the
     * container.
     */
    @Autowired
    protected PromotionService promotionService;
}
