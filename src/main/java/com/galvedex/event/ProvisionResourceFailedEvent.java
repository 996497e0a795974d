package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Payload of a resource that could not be provisioned.
 */
@XStreamAlias("ProvisionResourceFailedEvent")
public class ProvisionResourceFailedEvent implements EventPayload {
}
