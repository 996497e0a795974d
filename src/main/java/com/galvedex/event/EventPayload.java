package com.galvedex.event;

/**
 * Marks the payload carried by a {@link PortalEvent}.
 */
public interface EventPayload {
}
