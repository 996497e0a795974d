/*
 * Carries the activated subscription's id to any topic subscribers; PortalEventMailer sends no
 * mail for this payload.
 */
package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Payload of an activated subscription.
 */
@XStreamAlias("SubscriptionActivation")
public class SubscriptionActivation implements EventPayload {

    private final Long subscriptionId;

    public SubscriptionActivation(Long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }
}
