package com.galvedex.internal.service;

import com.galvedex.model.AccountHolder;
import com.galvedex.model.Event;

import java.util.Date;

/**
 * Records the portal's events (alerts).
 */
public interface EventService {

    public void createEvent(Date generatedAt, AccountHolder accountHolder, String message, String messageArgs,
            Event.Source source, Event.Scope scope, Event.Category category, Event.Severity severity,
            Boolean useMessageKey);

    public Event createEvent(Event event, boolean isNonPortalEvent);

}
