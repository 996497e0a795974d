package com.galvedex.internal.service;

import com.galvedex.model.CreditCard;
import com.galvedex.model.Tenant;

/**
 * Connector that scores the fraud risk of a credit card.
 */
public interface CreditCardFraudControlService {

    /**
     * The signature fixes no range for the score. Its scale is the connector's.
     */
    float getRiskScore(Tenant tenant, String ipAddress, CreditCard creditCard);
}
