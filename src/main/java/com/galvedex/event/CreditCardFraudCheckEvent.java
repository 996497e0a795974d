/*
 * Carries the fraud check's message and details, both fixed at construction, to any topic
 * subscribers; PortalEventMailer sends no mail for this payload.
 */
package com.galvedex.event;

import com.galvedex.model.FraudCheckInfo;
import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Payload of a credit card rejected by the fraud check.
 */
@XStreamAlias("CreditCardFraudCheckEvent")
public class CreditCardFraudCheckEvent implements EventPayload {

    private final String message;

    private final FraudCheckInfo fraudCheckInfo;

    public CreditCardFraudCheckEvent(String message, FraudCheckInfo fraudCheckInfo) {
        this.message = message;
        this.fraudCheckInfo = fraudCheckInfo;
    }
}
