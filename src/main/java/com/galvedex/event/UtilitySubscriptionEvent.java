package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Payload of a utility subscription created for usage.
 */
@XStreamAlias("UtilitySubscriptionEvent")
public class UtilitySubscriptionEvent implements EventPayload {

    /**
     * There is no getter; field-based serialization such as XStream still writes it.
     */
    private final Long subscriptionId;

    public UtilitySubscriptionEvent(Long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }
}
