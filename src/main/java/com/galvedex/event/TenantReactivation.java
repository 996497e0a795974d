package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Payload of a reactivated tenant.
 */
@XStreamAlias("TenantReactivation")
public class TenantReactivation implements EventPayload {
}
