package com.galvedex.service;

import java.math.BigDecimal;

import com.galvedex.model.Subscription;

/**
 * Computes the amount to pre-authorize for a new subscription.
 */
public interface PreAuthStrategy {

    /** For a subscription to a product bundle. */
    BigDecimal preAuthChargesForSubscription(Subscription subscription);

    /** For a utility subscription (no product bundle). */
    BigDecimal preAuthChargesForUtility(Subscription subscription);
}
