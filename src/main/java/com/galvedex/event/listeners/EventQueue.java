package com.galvedex.event.listeners;

/**
 * Queue of published portal events waiting to be sent on.
 */
public interface EventQueue {

    /**
     * Sends queued events before the commit. In EventQueueImpl this does nothing outside a
     * transaction.
     */
    void flush();
}
