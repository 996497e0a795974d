package com.galvedex.persistence;

import com.pelvaro.cpbm.api.model.EventWrapper;
import com.galvedex.model.AccountHolder;
import com.galvedex.model.Event;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;

import java.util.List;
import java.util.Map;

/**
 * DAO interface definition for {@link Event}.
 * <p>
 * The *Dates methods return one Event per local date (in userTimeZone) that has events, newest date
 * first, its generatedAt being the latest event time of that date; filterBy is one of All, Today,
 * Yesterday, This Week, Last Week or Older. The *ForGivenDate methods take a yyyy-MM-dd date in
 * userTimeZone. queryParameters are Event properties each event must equal, q a text the message
 * must contain; pages are 1-based.
 */
public interface EventDAO extends GenericDAO<Event> {

    /**
     * Page and perPage are Integer here, where the other *Dates methods take int.
     */
    List<Event> fetchAllEventsDatesUnderTenant(String userTimeZone, Tenant tenant, String filterBy, Integer page, Integer perPage,
            Map<String, Object> queryParameters, String q);

    /**
     * The tenant's own events together with those of its users other than the portal user.
     */
    List<Event> fetchAllEventsDatesUnderTenantAndItsUsers(String userTimeZone, Tenant tenant, String filterBy, int page, int perPage,
            Map<String, Object> queryParameters, String q);

    /**
     * Limited to the tenant and the given user.
     */
    List<Event> fetchAllEventsDatesUnderTenantAndUser(String userTimeZone, Tenant tenant, User user, String filterBy, int page, int perPage,
            Map<String, Object> queryParameters, String q);

    List<Event> fetchAllEventsDatesUnderUser(String userTimeZone, User user, String filterBy, int page, int perPage,
            Map<String, Object> queryParameters, String q);

    /**
     * Takes no tenant or user, so it spans every tenant and user.
     */
    List<Event> fetchAllTenantAndUserLevelEventsDates(String userTimeZone, String filterBy, int page, int perPage,
            Map<String, Object> queryParameters, String q);

    /**
     * orderBy names the Event property to sort by, and ascending sets the direction.
     */
    List<Event> fetchAllEventsForGivenDateUnderTenant(String userTimeZone, String date, Tenant tenant, int page, int perPage,
            Map<String, Object> queryParameters, String q, String orderBy, boolean ascending);

    List<Event> fetchAllEventsForGivenDateUnderTenantAndItsUsers(String userTimeZone, String date, Tenant tenant, int page, int perPage,
            Map<String, Object> queryParameters, String q, String orderBy, boolean ascending);

    List<Event> fetchAllEventsForGivenDateUnderTenantAndUser(String userTimeZone, String date, Tenant tenant, User user, int page,
            int perPage, Map<String, Object> queryParameters, String q, String orderBy, boolean ascending);

    List<Event> fetchAllEventsForGivenDateUnderUser(String userTimeZone, String date, User user, int page, int perPage,
            Map<String, Object> queryParameters, String q, String orderBy, boolean ascending);

    /**
     * Covers every date, so no time zone is taken.
     */
    List<Event> fetchAllEventsUnderTenant(Tenant tenant, Integer page, Integer perPage, Map<String, Object> queryParameters, String q,
            String orderBy, boolean ascending);

    List<Event> fetchAllEventsUnderUser(User user, int page, int perPage, Map<String, Object> queryParameters, String q, String orderBy,
            boolean ascending);

    List<Event> fetchAllTenantAndUserLevelEvents(int page, int perPage, Map<String, Object> queryParameters, String q, String orderBy,
            boolean ascending);

    List<Event> fetchAllTenantAndUserLevelEventsForGivenDate(String userTimeZone, String date, int page, int perPage,
            Map<String, Object> queryParameters, String q, String orderBy, boolean ascending);

    /**
     * maxResults of zero or less means no limit.
     */
    List<Event> findByAccountHolder(AccountHolder accountHolder, int maxResults);

    /**
     * A null source matches events of any source.
     */
    List<Event> findBySourceEventId(String sourceEventId, String source);

    /**
     * Looks up an event by its uuid.
     */
    Event findByParam(String param);

    /**
     * Every event of the tenant, with no paging or filter.
     */
    List<Event> findByTenant(Tenant tenant);

    /**
     * Dates are yyyy-MM-dd-HH:mm:ss and take precedence over the markers (event uuids): marker pages
     * on to older events, startMarker counts the newer ones.
     */
    EventWrapper listEventsForTenantAndItsUsers(Tenant tenant, String startMarker, String marker, String startDate, String endDate,
            String source, String severity, String category, String scope, String q, Integer pageSize);

    EventWrapper listEventsForTenantAndUser(Tenant tenant, User user, String startMarker, String marker, String startDate,
            String endDate, String source, String severity, String category, String scope, String q, Integer pageSize);

    /**
     * Uses the same marker and date rules as listEventsForTenantAndItsUsers, limited to the
     * tenant.
     */
    EventWrapper listEventsForTenant(Tenant tenant, String startMarker, String marker, String startDate, String endDate, String source,
            String severity, String category, String scope, String q, Integer pageSize);

    EventWrapper listEventsForUser(User user, String startMarker, String marker, String startDate, String endDate, String source,
            String severity, String category, String scope, String q, Integer pageSize);

    /**
     * Spans every tenant and user; pageSize bounds how many events are returned.
     */
    EventWrapper listAllEvents(String startMarker, String marker, String startDate, String endDate, String source, String severity,
            String category, String scope, String q, Integer pageSize);

    /**
     * The counts take no queryParameters or q, so they count every event of the scope and date.
     * They can exceed the filtered fetch totals.
     */
    Long getCountOfAllTenantAndUserLevelEventsForGivenDate(String userTimeZone, String date);

    Long getCountOfAllTenantAndUserLevelEvents();

    Long getCountOfAllEventsUnderTenant(Tenant tenant);

    Long getCountOfAllEventsForGivenDateUnderTenantAndItsUsers(String userTimeZone, String date, Tenant tenant);

    Long getCountOfAllEventsUnderUser(User user);

    Long getCountOfAllEventsForGivenDateUnderTenantAndUser(String userTimeZone, String date, Tenant tenant, User user);

    Long getCountOfAllEventsForGivenDateUnderUser(String userTimeZone, String date, User user);
}
