package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Payload of a suspended tenant.
 */
@XStreamAlias("TenantSuspension")
public class TenantSuspension implements EventPayload {
}
