package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Payload of a deleted subscription.
 */
@XStreamAlias("SubscriptionDeletion")
public class SubscriptionDeletion implements EventPayload {
}
