package com.galvedex.service.impl;

import com.galvedex.model.ProductBundleRevision;
import com.galvedex.model.RateCardCharge;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.service.DateTimeService;
import com.galvedex.service.PreAuthStrategy;
import com.galvedex.service.ProductBundleService;

import java.math.BigDecimal;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Pre-authorizes what a subscription is charged when it starts: the sum of the one-time and
 * recurring charges of its product bundle, not prorated.
 */
@Service("preAuthStrategy")
public class PreAuthStrategyImpl implements PreAuthStrategy {

    private static final Logger logger = Logger.getLogger(PreAuthStrategyImpl.class);

    @Autowired
    private ProductBundleService productBundleService;

    @Autowired
    private DateTimeService dateTimeService;

    /**
     * The sum of the bundle's rate card charges in the tenant's currency, at the prices of the
     * tenant's source channel today, unprorated. Zero when the channel does not offer the bundle.
     */
    @Override
    public BigDecimal preAuthChargesForSubscription(Subscription subscription) {
        Tenant tenant = subscription.getTenant();
        BigDecimal amount = BigDecimal.ZERO;
        ProductBundleRevision bundleRevision = productBundleService.getProductBundleRevision(
                subscription.getProductBundle(), dateTimeService.getCurrentDate(), tenant.getSourceChannel());
        if (bundleRevision == null || bundleRevision.getRateCardCharges() == null) {
            return amount;
        }
        for (RateCardCharge charge : bundleRevision.getRateCardCharges()) {
            // Charges in other currencies are skipped. For a USD tenant, charges of 10 USD, 5 USD
            // and 8 EUR pre-authorize 15. Every charge must have a currency.
            if (charge.getCurrencyValue().equals(tenant.getCurrency())) {
                amount = amount.add(charge.getPrice());
            }
        }
        logger.debug("Pre-auth amount for subscription " + subscription.getUuid() + ": " + amount);
        return amount;
    }

    /**
     * Zero: a subscription without a bundle has no charge up front (no subscription invoice is
     * made for it); its usage is billed afterwards.
     */
    @Override
    public BigDecimal preAuthChargesForUtility(Subscription subscription) {
        return BigDecimal.ZERO;
    }
}
