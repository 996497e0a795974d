/*
 * Declares creating, saving, looking up, listing and publishing events. Listings come in two
 * styles: page/size forms that return a List, and marker forms that return an EventWrapper. The
 * marker forms are scoped to one user, a tenant with its users, all tenants, or the caller alone.
 * Publishing takes either an audit log event or any Spring ApplicationEvent.
 */
package com.galvedex.internal.service;

import com.galvedex.model.AccountHolder;
import com.galvedex.model.AuditLogEvent;
import com.galvedex.model.Event;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.portal.config.SearchParams;
import com.pelvaro.cpbm.api.model.EventWrapper;
import org.springframework.context.ApplicationEvent;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Records the portal's events (alerts).
 */
public interface EventService {

    /**
     * Builds an event from its parts and returns nothing. messageArgs is a single string, and
     * useMessageKey is a boxed Boolean, so its type allows null.
     */
    public void createEvent(Date generatedAt, AccountHolder accountHolder, String message, String messageArgs,
            Event.Source source, Event.Scope scope, Event.Category category, Event.Severity severity,
            Boolean useMessageKey);

    /**
     * Unlike the overload above, this one takes a whole event and returns an Event.
     */
    public Event createEvent(Event event, boolean isNonPortalEvent);

    List<Event> getEvents(AccountHolder accountHolder, int page, int perPage);

    Event locateEventById(String id);

    Event locateEventByParam(String param);

    List<Event> locateEventBySourceEventId(String sourceEventId, String source);

    /**
     * Takes a query string with named parameters in a map, plus SearchParams.
     */
    List<Event> queryEvent(String query, Map<String, Object> parameters, SearchParams params);

    Event save(Event alert);

    /**
     * The showEventDates and showEvents overloads that declare the checked Exception force callers
     * to catch or rethrow it.
     */
    List<Event> showEventDates(User user, String filterBy, int page, int size) throws Exception;

    void publishLoginEvent(AuditLogEvent auditLogEvent);

    void publishEvent(ApplicationEvent applicationEvent);

    List<Event> showEvents(User user, String date, int page, int size, String source, String severity, String category, String q, String orderBy, boolean isAscendingSort);

    List<Event> showEventDates(User user, String filterBy, int page, int size, String source, String severity, String category, String q) throws Exception;

    List<Event> showEvents(User user, int page, int size) throws Exception;

    List<Event> showEventsByDate(User user, String date, int page, int size) throws Exception;

    /**
     * IllegalArgumentException is unchecked, so declaring it here does not force callers to catch
     * it. This is the only page/size listing that takes a timeZone.
     */
    List<Event> showEventsForTenantAndItsUsers(Tenant tenant, String timeZone, String date, int page, int size, String source, String severity, String category, String q, String orderBy, boolean isAscendingSort) throws IllegalArgumentException;

    /**
     * Pages by startMarker and marker rather than by page numbers. pageSize is a boxed Integer, so
     * its type allows null.
     */
    EventWrapper listEventsForTenantAndItsUsers(Tenant tenant, String startMarker, String marker, String startDate, String endDate, String source, String severity, String category, String scope, String q, Integer pageSize);

    EventWrapper listEventsForUser(Tenant tenant, User user, String startMarker, String marker, String startDate, String endDate, String source, String severity, String category, String scope, String q, Integer pageSize);

    EventWrapper listEventsForAllTenants(String startMarker, String marker, String startDate, String endDate, String source, String severity, String category, String scope, String q, Integer pageSize);

    /**
     * Takes no tenant or user, unlike the three other marker-based listings.
     */
    EventWrapper listMyEvents(String startMarker, String marker, String startDate, String endDate, String source, String severity, String category, String scope, String q, Integer pageSize);

    /**
     * Returns a boxed Long, so a caller that unboxes it meets a NullPointerException if it is
     * null.
     */
    Long getEventsCount(User user, String date);
}
