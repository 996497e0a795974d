/*
 * Carries the created subscription's id to any topic subscribers; PortalEventMailer sends no mail
 * for this payload.
 */
package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Payload of a created subscription.
 */
@XStreamAlias("SubscriptionCreation")
public class SubscriptionCreation implements EventPayload {

    private final Long subscriptionId;

    public SubscriptionCreation(Long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }
}
