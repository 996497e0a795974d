/*
 * Carries the terminated subscription's id to any topic subscribers; PortalEventMailer sends no
 * mail for this payload.
 */
package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Payload of a terminated subscription.
 */
@XStreamAlias("SubscriptionTermination")
public class SubscriptionTermination implements EventPayload {

    private final Long subscriptionId;

    public SubscriptionTermination(Long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }
}
