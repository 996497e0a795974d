/*
 * Carries the ids of the replaced and the replacing subscription, in that constructor order, to
 * any topic subscribers; no mail is sent for this payload.
 */
package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Payload of a subscription replaced by a new one.
 */
@XStreamAlias("SubscriptionChangeEvent")
public class SubscriptionChangeEvent implements EventPayload {

    private final Long oldSubscriptionId;

    private final Long newSubscriptionId;

    public SubscriptionChangeEvent(Long oldSubscriptionId, Long newSubscriptionId) {
        this.oldSubscriptionId = oldSubscriptionId;
        this.newSubscriptionId = newSubscriptionId;
    }
}
