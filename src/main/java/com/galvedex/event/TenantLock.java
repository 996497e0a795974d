package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Payload of a locked tenant.
 */
@XStreamAlias("TenantLock")
public class TenantLock implements EventPayload {
}
