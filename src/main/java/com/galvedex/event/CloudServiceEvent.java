package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Payload of an event reported by a cloud service.
 */
@XStreamAlias("CloudServiceEvent")
public class CloudServiceEvent implements EventPayload {
}
