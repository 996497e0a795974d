package com.galvedex.event;

import com.galvedex.model.User;

import org.springframework.context.ApplicationEvent;

/**
 * Application event raised by the portal: the object it concerns, the user who acted and the payload.
 */
public class PortalEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    private final User actor;

    private final EventPayload payload;

    /**
     * The source must not be null, because EventObject rejects it with IllegalArgumentException.
     * The queue and mailer act on the payload's type.
     */
    public PortalEvent(Object source, User actor, EventPayload payload) {
        super(source);
        this.actor = actor;
        this.payload = payload;
    }

    public User getActor() {
        return actor;
    }

    public EventPayload getPayload() {
        return payload;
    }
}
