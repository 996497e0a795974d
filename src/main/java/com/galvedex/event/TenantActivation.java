package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Payload of an activated tenant.
 */
@XStreamAlias("TenantActivation")
public class TenantActivation implements EventPayload {
}
