package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Payload of a terminated tenant.
 */
@XStreamAlias("TenantTermination")
public class TenantTermination implements EventPayload {
}
