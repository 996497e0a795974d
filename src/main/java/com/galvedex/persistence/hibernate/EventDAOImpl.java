/*
 * Reads Event rows in four shapes: per-local-day buckets built as raw SQL over JDBC, pages of
 * Event entities built as HQL, row counts built the same way, and cursor pages wrapped in an
 * EventWrapper. Most public methods are thin wrappers that fix a FetchEventLevel scope and forward
 * to one of the private builders fetchAllEventsDates, fetchAllEvents, findAllEventsCount or
 * listEvents, while findByAccountHolder, findBySourceEventId, findByParam and findByTenant are
 * direct criteria lookups. Each builder picks a scope clause from the level, appends optional
 * time, field and message-text filters, then orders and pages. Time filtering uses CONVERT_TZ in
 * the query text, going from the JVM's user.timezone offset to the caller's zone offset, both
 * produced by getTimeZoneOffset.
 */
package com.galvedex.persistence.hibernate;

import com.pelvaro.cpbm.api.model.EventWrapper;
import com.galvedex.model.AccountHolder;
import com.galvedex.model.Event;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.EventDAO;
import com.galvedex.persistence.UserDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.ConfigurationService;
import com.galvedex.utils.DateUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Registered as the "eventDAO" bean; the inherited findByQuery, findByCriteria,
 * findDistinctByCriteria, findCountByQuery, getConditionsTemplate and getSession carry the
 * Hibernate work on Event, and only fetchAllEventsDates goes to the database through a plain JDBC
 * connection instead.
 */
@SuppressWarnings("unchecked")
@Repository("eventDAO")
public class EventDAOImpl extends GenericHibernateDAO<Event> implements EventDAO {

    @Autowired
    private ConfigurationService configService;

    /**
     * Selects whose events a query covers; every private builder branches on it with an if/else
     * chain. The description string given to each constant is not stored, so only the constant's
     * identity matters.
     */
    private enum FetchEventLevel {
        UNDERTENANT("under_tenant"),
        UNDERUSER("under_user"),
        UNDERTENANTANDUSER("under_tenant_and_user"),
        UNDERTENANTANDITSUSERS("under_tenant_and_its_users"),
        UNDERALLTENANTANDUSERS("under_all_tenant_and_users");

        FetchEventLevel(String description) {

        }
    }

    /**
     * Shared by all instances; SQL and date-parsing failures in the builders are logged here
     * rather than thrown to the caller.
     */
    static Logger logger = Logger.getLogger(EventDAOImpl.class);

    /**
     * Used only by fetchAllEventsDates, which opens one connection per call and closes it in its
     * finally block.
     */
    @Autowired
    private DataSource dataSource;

    /**
     * Loads the users of a tenant for the UNDERTENANTANDITSUSERS level in the HQL builders, whose
     * list is then bound as an IN collection; the SQL builder uses a subquery instead.
     */
    @Autowired
    private UserDAO userDAO;

    @Override
    public List<Event> fetchAllEventsDatesUnderTenant(String userTimeZone, Tenant tenant, String filterBy, Integer page, Integer perPage,
            Map<String, Object> queryParameters, String q) {
        // The user is null because the UNDERTENANT branch reads only the tenant, which must
        // therefore be non-null. page and perPage are Integer here and are unboxed when passed on,
        // so a null value throws NullPointerException.
        return fetchAllEventsDates(userTimeZone, tenant, null, filterBy, page, perPage, queryParameters, q, FetchEventLevel.UNDERTENANT);
    }

    @Override
    public List<Event> fetchAllEventsDatesUnderTenantAndItsUsers(String userTimeZone, Tenant tenant, String filterBy, int page, int perPage,
            Map<String, Object> queryParameters, String q) {
        // The tenant must be non-null; the SQL subquery for this level takes the users whose
        // tenant_id matches, leaving out the one whose username is 'portal'.
        return fetchAllEventsDates(userTimeZone, tenant, null, filterBy, page, perPage, queryParameters, q, FetchEventLevel.UNDERTENANTANDITSUSERS);
    }

    @Override
    public List<Event> fetchAllEventsDatesUnderTenantAndUser(String userTimeZone, Tenant tenant, User user, String filterBy, int page, int perPage,
            Map<String, Object> queryParameters, String q) {
        // Both tenant and user are read by this level's branch and must be non-null.
        return fetchAllEventsDates(userTimeZone, tenant, user, filterBy, page, perPage, queryParameters, q, FetchEventLevel.UNDERTENANTANDUSER);
    }

    @Override
    public List<Event> fetchAllEventsDatesUnderUser(String userTimeZone, User user, String filterBy, int page, int perPage, Map<String, Object> queryParameters,
            String q) {
        // Only the user is read, so the tenant may be null.
        return fetchAllEventsDates(userTimeZone, null, user, filterBy, page, perPage, queryParameters, q, FetchEventLevel.UNDERUSER);
    }

    @Override
    public List<Event> fetchAllTenantAndUserLevelEventsDates(String userTimeZone, String filterBy, int page, int perPage, Map<String, Object> queryParameters,
            String q) {
        // No tenant or user is read; the scope clause keeps every row whose target_type is 1 or 4.
        return fetchAllEventsDates(userTimeZone, null, null, filterBy, page, perPage, queryParameters, q, FetchEventLevel.UNDERALLTENANTANDUSERS);
    }

    /**
     * Returns one Event per calendar day, in userTimeZone, that has matching events, newest day
     * first, with page counted from 1. Each returned Event carries only generatedAt, set to the
     * latest raw generated_at of that day, so callers use these as day headers and then fetch the
     * rows through fetchAllEvents with the same day. On SQLException the list holds whatever rows
     * were read before the failure; it is never null.
     */
    private List<Event> fetchAllEventsDates(String userTimeZone, Tenant tenant, User user, String filterBy, int page, int perPage,
            Map<String, Object> queryParameters, String q, FetchEventLevel fetchEventLevel) {
        SearchParams params = null;
        if (perPage > 0) {
            params = new SearchParams();
            params.setStart((page - 1) * perPage);
            params.setMaxResults(perPage);
        }

        // Null or empty becomes "All", which matches none of the branches below, so no time
        // condition is added; any other unrecognised value behaves the same way.
        if (filterBy == null || filterBy.equals("")) {
            filterBy = "All";
        }

        // userTimeZone must be an ID that Joda knows; an unknown ID makes DateTimeZone.forID throw
        // IllegalArgumentException before any query is built.
        String userTimeZoneOffset = getTimeZoneOffset(DateTimeZone.forID(userTimeZone));
        // The JVM's user.timezone, or GMT when the property is unset or empty, is the source zone
        // for every CONVERT_TZ below, so stored generated_at values are read as local times of
        // this zone.
        String systemTimeZoneName = "GMT";
        if (StringUtils.isNotEmpty(System.getProperty("user.timezone"))) {
            systemTimeZoneName = System.getProperty("user.timezone");
        }
        String systemTimeZoneOffset = getTimeZoneOffset(DateTimeZone.forTimeZone(TimeZone.getTimeZone(systemTimeZoneName)));

        Calendar currentDateCal = Calendar.getInstance();
        String additionalWhereClause = "";

        // Three separate formatters, because each needs a different zone: client in the user's
        // zone, server in the calendar's default zone, and parse left at the JVM default.
        DateFormat clientDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat parseDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        Date userDate = currentDateCal.getTime();

        // TimeZone.getTimeZone gives GMT for IDs it does not recognise, but forID above has
        // already rejected those.
        clientDateFormat.setTimeZone(TimeZone.getTimeZone(userTimeZone));
        serverDateFormat.setTimeZone(currentDateCal.getTimeZone());

        Date todaysDate = userDate;
        try {
            // Formats now as a date in the user's zone and reads that text back as midnight in the
            // JVM zone, so todaysDate is the user's calendar day. If the server clock is late on
            // day D but the user's zone is already on day D+1, todaysDate is midnight of D+1.
            todaysDate = parseDateFormat.parse(clientDateFormat.format(userDate));
        } catch (ParseException parseException) {
            logger.error("Error parsing date", parseException);
        }

        Calendar currentDate = Calendar.getInstance();
        currentDate.setTime(todaysDate);

        // Compares each event's local date with the user's date text directly; currentDate is not
        // needed for this case.
        if (filterBy.equals("Today")) {
            additionalWhereClause = " AND (DATE(CONVERT_TZ(generated_at, '" + systemTimeZoneOffset + "' , '" + userTimeZoneOffset + "'))=" + "'"
                    + clientDateFormat.format(userDate) + "' " + ")";
        } else if (filterBy.equals("Yesterday")) {
            // Steps one calendar day back from the user's today; the time fields are already zero
            // after the parse and are reset only to be sure. The result is formatted in the same
            // zone as the calendar, so the text is the previous calendar day.
            currentDate.add(Calendar.DATE, -1);
            currentDate.set(Calendar.HOUR_OF_DAY, 0);
            currentDate.set(Calendar.MINUTE, 0);
            currentDate.set(Calendar.SECOND, 0);
            additionalWhereClause = " AND (DATE(CONVERT_TZ(generated_at, '" + systemTimeZoneOffset + "' , '" + userTimeZoneOffset + "'))=" + "'"
                    + serverDateFormat.format(currentDate.getTime()) + "' " + ")";
        } else if (filterBy.equals("This Week")) {
            // With weeks starting on Sunday, setting DAY_OF_WEEK to Sunday moves back to the
            // Sunday on or before today: a Wednesday goes back three days, a Saturday six, a
            // Sunday stays put. Only the lower bound is set, so every later local date matches.
            currentDate.setFirstDayOfWeek(Calendar.SUNDAY);
            currentDate.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            currentDate.set(Calendar.HOUR_OF_DAY, 0);
            currentDate.set(Calendar.MINUTE, 0);
            currentDate.set(Calendar.SECOND, 0);
            additionalWhereClause = " AND (DATE(CONVERT_TZ(generated_at, '" + systemTimeZoneOffset + "' , '" + userTimeZoneOffset + "')) >= " + "'"
                    + serverDateFormat.format(currentDate.getTime()) + "' " + ")";
        } else if (filterBy.equals("Last Week")) {
            // currentDate becomes this week's Sunday and serves as the exclusive upper bound.
            currentDate.setFirstDayOfWeek(Calendar.SUNDAY);
            currentDate.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            currentDate.set(Calendar.HOUR_OF_DAY, 0);
            currentDate.set(Calendar.MINUTE, 0);
            currentDate.set(Calendar.SECOND, 0);

            // Built from a fresh Calendar.getInstance(), i.e. the server's current time rather
            // than todaysDate, then moved to its week's Sunday and back seven days. For a
            // Wednesday the range is the Sunday ten days earlier (inclusive) up to the Sunday
            // three days earlier (exclusive).
            Calendar lastWeekSunday = Calendar.getInstance();
            lastWeekSunday.setFirstDayOfWeek(Calendar.SUNDAY);
            lastWeekSunday.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            lastWeekSunday.set(Calendar.HOUR_OF_DAY, 0);
            lastWeekSunday.set(Calendar.MINUTE, 0);
            lastWeekSunday.set(Calendar.SECOND, 0);
            lastWeekSunday.add(Calendar.DAY_OF_YEAR, -7);

            additionalWhereClause =
                    " AND (DATE(CONVERT_TZ(generated_at, '" + systemTimeZoneOffset + "' , '" + userTimeZoneOffset + "')) >= " + "'"
                            + serverDateFormat.format(lastWeekSunday.getTime()) + "' " + " AND DATE(CONVERT_TZ(generated_at, '" + systemTimeZoneOffset + "' , '"
                            + userTimeZoneOffset + "')) < " + "'" + serverDateFormat.format(currentDate.getTime()) + "' " + ")";

        } else if (filterBy.equals("Older")) {
            // The same lower bound as "Last Week", used here as a strict upper bound, so "Older"
            // takes every day before the two weeks covered by "This Week" and "Last Week".
            Calendar lastWeekSunday = Calendar.getInstance();
            lastWeekSunday.setFirstDayOfWeek(Calendar.SUNDAY);
            lastWeekSunday.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            lastWeekSunday.set(Calendar.HOUR_OF_DAY, 0);
            lastWeekSunday.set(Calendar.MINUTE, 0);
            lastWeekSunday.set(Calendar.SECOND, 0);
            lastWeekSunday.add(Calendar.DAY_OF_YEAR, -7);

            additionalWhereClause = " AND (DATE(CONVERT_TZ(generated_at, '" + systemTimeZoneOffset + "' , '" + userTimeZoneOffset + "')) < " + "'"
                    + serverDateFormat.format(lastWeekSunday.getTime()) + "' " + ")";

        }

        // values bound in order to the placeholders of the additional where clause
        List<String> whereClauseValues = new ArrayList<String>();
        // Each key is spliced in as a column name, and its value is bound as a string through
        // String.valueOf, so a null value becomes the text "null". Keys and values are appended in
        // the same loop, so placeholder order follows the map's iteration order and stays matched
        // to the values list.
        if (queryParameters != null && queryParameters.size() > 0) {
            for (String parameter : queryParameters.keySet()) {
                additionalWhereClause = additionalWhereClause + " AND " + parameter + " = ?";
                whereClauseValues.add(String.valueOf(queryParameters.get(parameter)));
            }
        }

        // Blank or whitespace-only text adds nothing; otherwise it is wrapped in % for a substring
        // LIKE, and its placeholder comes after all field placeholders, in the same order the
        // values were added.
        if (StringUtils.isNotBlank(q)) {
            additionalWhereClause = additionalWhereClause + " AND message LIKE ? ";
            whereClauseValues.add("%" + q + "%");
        }

        // page counts from 1: with perPage 20, page 1 gives offset 0 and page 3 gives offset 40.
        int offset = (page - 1) * perPage;

        List<Event> eventList = new ArrayList<Event>();
        Connection connection = null;
        ResultSet resultSet = null;
        PreparedStatement statement = null;
        try {
            connection = dataSource.getConnection();
            // Column 1 is the latest raw timestamp of each group; the alias generated_at_local is
            // the local date used for grouping and ordering.
            String query =
                    "SELECT MAX(generated_at), DATE(CONVERT_TZ(generated_at, '" + systemTimeZoneOffset + "' , '" + userTimeZoneOffset + "')) AS generated_at_local "
                            + "FROM events ";

            // Exactly one of these branches adds the WHERE, and every level has one; the later
            // clauses all begin with AND and depend on it.
            if (fetchEventLevel.equals(FetchEventLevel.UNDERTENANT)) {
                query = query + "WHERE  (target_type=1 AND target_id='" + tenant.getId() + "') ";
            } else if (fetchEventLevel.equals(FetchEventLevel.UNDERUSER)) {
                query = query + "WHERE  (target_type=4 AND target_id='" + user.getId() + "') ";
            } else if (fetchEventLevel.equals(FetchEventLevel.UNDERTENANTANDUSER)) {
                query =
                        query + "WHERE  ((target_type=1 AND target_id='" + tenant.getId() + "') " + "OR " + "(target_type=4 AND target_id='" + user.getId()
                                + "') " + ") ";
            } else if (fetchEventLevel.equals(FetchEventLevel.UNDERTENANTANDITSUSERS)) {
                // Keeps the tenant's own rows plus rows of any user whose tenant_id is the
                // tenant's id, except the user named 'portal'.
                query =
                        query + "WHERE  ((target_type=1 AND target_id='" + tenant.getId() + "') " + "OR "
                                + "(target_type=4 AND target_id IN (SELECT id from users where tenant_id='" + tenant.getId() + "' AND username != 'portal'))"
                                + ") ";
            } else if (fetchEventLevel.equals(FetchEventLevel.UNDERALLTENANTANDUSERS)) {
                query = query + "WHERE  (target_type=1 or target_type=4) ";
            }

            // Filters come after the scope clause; grouping by the local date makes each row one
            // day, and sorting by it in descending order puts the newest day first.
            query = query + additionalWhereClause + " " + " group by generated_at_local" + " ORDER BY generated_at_local DESC";
            // A perPage of 0 leaves out the LIMIT, so every day is returned; otherwise MySQL's
            // "LIMIT offset,count" form takes one page.
            if (perPage != 0) {
                query = query + " LIMIT " + offset + "," + perPage + ";";
            }

            statement = connection.prepareStatement(query);
            // JDBC placeholders count from 1, hence i + 1; the only ? markers come from the field
            // filters and q, since every other value is written into the text.
            for (int i = 0; i < whereClauseValues.size(); i++) {
                statement.setString(i + 1, whereClauseValues.get(i));
            }
            resultSet = statement.executeQuery();
            Event eventObj = null;
            while (resultSet.next()) {
                // java.sql.Timestamp extends java.util.Date, so the cast holds for the
                // MAX(generated_at) column; the local-date column 2 is not read.
                Date generatedAtLocal = (Date) resultSet.getObject(1);
                eventObj = new Event();
                eventObj.setGeneratedAt(generatedAtLocal);
                eventList.add(eventObj);
            }

        } catch (SQLException e) {
            logger.error("Error found ... ", e);
        } finally {
            // Closed in the reverse order of opening; errors while closing are logged only at
            // debug level.
            try {
                if (resultSet != null) {
                    resultSet.close();
                }

                if (statement != null) {
                    statement.close();
                }

                if (connection != null) {
                    connection.close();
                }

            } catch (SQLException ex) {
                logger.debug("Error while closing the resources", ex);
            }
        }

        return eventList;

    }

    @Override
    public List<Event> fetchAllEventsForGivenDateUnderTenant(String userTimeZone, String date, Tenant tenant, int page, int perPage,
            Map<String, Object> queryParameters, String q, String orderBy, boolean ascending) {
        // date is a yyyy-MM-dd day taken in userTimeZone; both date and zone must be non-blank for
        // the day window to apply.
        return fetchAllEvents(userTimeZone, date, tenant, null, page, perPage, queryParameters, q, orderBy, ascending, FetchEventLevel.UNDERTENANT);
    }

    @Override
    public List<Event> fetchAllEventsForGivenDateUnderTenantAndItsUsers(String userTimeZone, String date, Tenant tenant, int page, int perPage,
            Map<String, Object> queryParameters, String q, String orderBy, boolean ascending) {
        // The tenant's users are loaded through userDAO here, so unlike the SQL path the 'portal'
        // user is not excluded.
        return fetchAllEvents(userTimeZone, date, tenant, null, page, perPage, queryParameters, q, orderBy, ascending, FetchEventLevel.UNDERTENANTANDITSUSERS);
    }

    @Override
    public List<Event> fetchAllEventsForGivenDateUnderTenantAndUser(String userTimeZone, String date, Tenant tenant, User user, int page, int perPage,
            Map<String, Object> queryParameters, String q, String orderBy, boolean ascending) {
        // Both tenant and user must be non-null.
        return fetchAllEvents(userTimeZone, date, tenant, user, page, perPage, queryParameters, q, orderBy, ascending, FetchEventLevel.UNDERTENANTANDUSER);
    }

    @Override
    public List<Event> fetchAllEventsForGivenDateUnderUser(String userTimeZone, String date, User user, int page, int perPage,
            Map<String, Object> queryParameters, String q, String orderBy, boolean ascending) {
        // Only the user is read.
        return fetchAllEvents(userTimeZone, date, null, user, page, perPage, queryParameters, q, orderBy, ascending, FetchEventLevel.UNDERUSER);
    }

    @Override
    public List<Event> fetchAllEventsUnderTenant(Tenant tenant, Integer page, Integer perPage, Map<String, Object> queryParameters, String q, String orderBy,
            boolean ascending) {
        // Null date and zone skip the day window, so every event of the tenant is paged; page and
        // perPage are unboxed from Integer.
        return fetchAllEvents(null, null, tenant, null, page, perPage, queryParameters, q, orderBy, ascending, FetchEventLevel.UNDERTENANT);
    }

    @Override
    public List<Event> fetchAllEventsUnderUser(User user, int page, int perPage, Map<String, Object> queryParameters, String q, String orderBy,
            boolean ascending) {
        // No day window; every event of the user is paged.
        return fetchAllEvents(null, null, null, user, page, perPage, queryParameters, q, orderBy, ascending, FetchEventLevel.UNDERUSER);
    }

    @Override
    public List<Event> fetchAllTenantAndUserLevelEvents(int page, int perPage, Map<String, Object> queryParameters, String q, String orderBy, boolean ascending) {
        // No scope ids and no day window; pages every event with accountHolder class 1 or 4.
        return fetchAllEvents(null, null, null, null, page, perPage, queryParameters, q, orderBy, ascending, FetchEventLevel.UNDERALLTENANTANDUSERS);
    }

    @Override
    public List<Event> fetchAllTenantAndUserLevelEventsForGivenDate(String userTimeZone, String date, int page, int perPage, Map<String, Object> queryParameters,
            String q, String orderBy, boolean ascending) {
        // Day window over every tenant and user event.
        return fetchAllEvents(userTimeZone, date, null, null, page, perPage, queryParameters, q, orderBy, ascending, FetchEventLevel.UNDERALLTENANTANDUSERS);
    }

    /**
     * Builds an HQL query over Event aliased alert and collects its named parameters in one map,
     * then hands both to the inherited findByQuery. params stays null when perPage is 0 or less
     * and is passed on as it is; otherwise it starts at (page - 1) * perPage.
     */
    private List<Event> fetchAllEvents(String userTimeZone, String date, Tenant tenant, User user, int page, int perPage, Map<String, Object> queryParameters,
            String q, String orderBy, boolean ascending, FetchEventLevel fetchEventLevel) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        SearchParams params = null;
        if (perPage > 0) {
            params = new SearchParams();
            params.setStart((page - 1) * perPage);
            params.setMaxResults(perPage);
        }
        // Stays null unless both date and userTimeZone are non-blank, which also turns off the day
        // window further down.
        String userTimeZoneOffset = null;
        String systemTimeZoneName = "GMT";
        if (StringUtils.isNotEmpty(System.getProperty("user.timezone"))) {
            systemTimeZoneName = System.getProperty("user.timezone");
        }
        String systemTimeZoneOffset = getTimeZoneOffset(DateTimeZone.forTimeZone(TimeZone.getTimeZone(systemTimeZoneName)));
        Map<String, Object> parameters = new HashMap<String, Object>();
        if (StringUtils.isNotBlank(date) && StringUtils.isNotBlank(userTimeZone)) {
            userTimeZoneOffset = getTimeZoneOffset(DateTimeZone.forID(userTimeZone));
        }
        StringBuffer queryBuffer = new StringBuffer();
        // alert.accountHolder.class is HQL's special property for the holder's entity
        // discriminator; the values are matched as stored, and the ids go in as named parameters.
        if (fetchEventLevel.equals(FetchEventLevel.UNDERUSER)) {
            queryBuffer = queryBuffer.append("FROM Event alert WHERE alert.accountHolder.class=4 AND alert.accountHolder.id=:userId");
            parameters.put("userId", user.getId());
        } else if (fetchEventLevel.equals(FetchEventLevel.UNDERTENANT)) {
            queryBuffer = queryBuffer.append("FROM Event alert WHERE alert.accountHolder.class=1 AND alert.accountHolder.id=:tenantId");
            parameters.put("tenantId", tenant.getId());
        } else if (fetchEventLevel.equals(FetchEventLevel.UNDERTENANTANDUSER)) {
            queryBuffer =
                    queryBuffer
                            .append("FROM Event alert WHERE ((alert.accountHolder.class=1 AND alert.accountHolder.id=:tenantId) OR (alert.accountHolder.class=4 AND alert.accountHolder.id=:userId))");
            parameters.put("userId", user.getId());
            parameters.put("tenantId", tenant.getId());
        } else if (fetchEventLevel.equals(FetchEventLevel.UNDERTENANTANDITSUSERS)) {
            // The tenant's users are loaded first and the whole list is bound to
            // :usersUnderTenant, which Hibernate expands into the IN list.
            Map<String, Object> userParameters = new HashMap<String, Object>();
            userParameters.put("tenantId", tenant.getId());
            List<User> usersUnderTenant = userDAO.findByQuery("FROM User usr WHERE usr.tenant.id=:tenantId", userParameters, null);
            queryBuffer =
                    queryBuffer
                            .append("FROM Event alert WHERE ((alert.accountHolder.class=1 AND alert.accountHolder.id=:tenantId) OR (alert.accountHolder.class=4 AND alert.accountHolder IN (:usersUnderTenant)))");
            parameters.put("tenantId", tenant.getId());
            parameters.put("usersUnderTenant", usersUnderTenant);
        } else if (fetchEventLevel.equals(FetchEventLevel.UNDERALLTENANTANDUSERS)) {
            // No ids, so no scope parameters are added for this level.
            queryBuffer = queryBuffer.append("FROM Event alert WHERE ((alert.accountHolder.class=1) OR (alert.accountHolder.class=4))");
        }
        if (StringUtils.isNotBlank(date) && StringUtils.isNotBlank(userTimeZone) && userTimeZoneOffset != null) {
            // startDate is the calendar after DateUtils.truncate and endDate the same calendar
            // after DateUtils.setMaxTime, both formatted as "yyyy-MM-dd HH:mm:ss" and written in
            // as quoted literals; the event time converted from the server offset to the user
            // offset must lie between them, both ends inclusive.
            Calendar calendar = DateUtils.getCalendarForDate(date, sdf);
            DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            DateUtils.truncate(calendar);
            String startDate = DateUtils.getStringForCalendar(calendar.getTime(), dateTimeFormat);
            DateUtils.setMaxTime(calendar);
            String endDate = DateUtils.getStringForCalendar(calendar.getTime(), dateTimeFormat);
            queryBuffer =
                    queryBuffer.append(" AND CONVERT_TZ(alert.generatedAt, '" + systemTimeZoneOffset + "', '" + userTimeZoneOffset + "') >= '" + startDate
                            + "'");
            queryBuffer =
                    queryBuffer.append(" AND CONVERT_TZ(alert.generatedAt, '" + systemTimeZoneOffset + "', '" + userTimeZoneOffset + "') <= '" + endDate
                            + "'");
        }

        // Each key becomes the property path alert.<key> with a named parameter of the same name,
        // so keys must be valid Event property names. Because putAll runs after the scope values
        // are stored, a key named tenantId, userId or usersUnderTenant would replace them.
        if (queryParameters != null && queryParameters.size() > 0) {
            for (String parameter : queryParameters.keySet()) {
                queryBuffer = queryBuffer.append(" AND alert." + parameter + "=:" + parameter);
            }
            parameters.putAll(queryParameters);
        }

        // Put after the field filters, so a field key named q would be overwritten by the LIKE
        // pattern.
        if (StringUtils.isNotBlank(q)) {
            queryBuffer = queryBuffer.append(" AND (alert.message LIKE :q )");
            parameters.put("q", "%" + q + "%");
        }

        // orderBy is spliced in as a property path on alert, and the direction comes from the
        // string form of SearchParams.Order; with no orderBy the newest events come first.
        if (StringUtils.isNotBlank(orderBy)) {
            queryBuffer = queryBuffer.append(" ORDER BY alert." + orderBy);
            if (ascending) {
                queryBuffer = queryBuffer.append(" " + SearchParams.Order.ASC);
            } else {
                queryBuffer = queryBuffer.append(" " + SearchParams.Order.DESC);
            }
        } else {
            queryBuffer = queryBuffer.append(" ORDER BY alert.generatedAt DESC");
        }
        return findByQuery(queryBuffer.toString(), parameters, params);
    }

    /**
     * Counts what fetchAllEvents would return for the same scope and day window, but without the
     * field filters, text search, ordering or paging; the scope and window clauses are built in
     * the same way and must be changed together with it.
     */
    private Long findAllEventsCount(String userTimeZone, String date, Tenant tenant, User user, FetchEventLevel fetchEventLevel) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        String userTimeZoneOffset = null;
        String systemTimeZoneName = "GMT";
        if (StringUtils.isNotEmpty(System.getProperty("user.timezone"))) {
            systemTimeZoneName = System.getProperty("user.timezone");
        }
        String systemTimeZoneOffset = getTimeZoneOffset(DateTimeZone.forTimeZone(TimeZone.getTimeZone(systemTimeZoneName)));
        Map<String, Object> parameters = new HashMap<String, Object>();
        if (StringUtils.isNotBlank(date) && StringUtils.isNotBlank(userTimeZone)) {
            userTimeZoneOffset = getTimeZoneOffset(DateTimeZone.forID(userTimeZone));
        }
        StringBuffer queryBuffer = new StringBuffer();
        if (fetchEventLevel.equals(FetchEventLevel.UNDERUSER)) {
            queryBuffer = queryBuffer.append("select count(*) FROM Event alert WHERE alert.accountHolder.class=4 AND alert.accountHolder.id=:userId");
            parameters.put("userId", user.getId());
        } else if (fetchEventLevel.equals(FetchEventLevel.UNDERTENANT)) {
            queryBuffer = queryBuffer.append("select count(*)  FROM Event alert WHERE alert.accountHolder.class=1 AND alert.accountHolder.id=:tenantId");
            parameters.put("tenantId", tenant.getId());
        } else if (fetchEventLevel.equals(FetchEventLevel.UNDERTENANTANDUSER)) {
            queryBuffer =
                    queryBuffer
                            .append("select count(*)   FROM Event alert WHERE ((alert.accountHolder.class=1 AND alert.accountHolder.id=:tenantId) OR (alert.accountHolder.class=4 AND alert.accountHolder.id=:userId))");
            parameters.put("userId", user.getId());
            parameters.put("tenantId", tenant.getId());
        } else if (fetchEventLevel.equals(FetchEventLevel.UNDERTENANTANDITSUSERS)) {
            Map<String, Object> userParameters = new HashMap<String, Object>();
            userParameters.put("tenantId", tenant.getId());
            List<User> usersUnderTenant = userDAO.findByQuery("FROM User usr WHERE usr.tenant.id=:tenantId", userParameters, null);
            queryBuffer =
                    queryBuffer
                            .append("select count(*)  FROM Event alert WHERE ((alert.accountHolder.class=1 AND alert.accountHolder.id=:tenantId) OR (alert.accountHolder.class=4 AND alert.accountHolder IN (:usersUnderTenant)))");
            parameters.put("tenantId", tenant.getId());
            parameters.put("usersUnderTenant", usersUnderTenant);
        } else if (fetchEventLevel.equals(FetchEventLevel.UNDERALLTENANTANDUSERS)) {
            queryBuffer = queryBuffer.append("select count(*)  FROM Event alert WHERE ((alert.accountHolder.class=1) OR (alert.accountHolder.class=4))");
        }
        if (StringUtils.isNotBlank(date) && StringUtils.isNotBlank(userTimeZone) && userTimeZoneOffset != null) {
            Calendar calendar = DateUtils.getCalendarForDate(date, sdf);
            DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            DateUtils.truncate(calendar);
            String startDate = DateUtils.getStringForCalendar(calendar.getTime(), dateTimeFormat);
            DateUtils.setMaxTime(calendar);
            String endDate = DateUtils.getStringForCalendar(calendar.getTime(), dateTimeFormat);
            queryBuffer =
                    queryBuffer.append(" AND CONVERT_TZ(alert.generatedAt, '" + systemTimeZoneOffset + "', '" + userTimeZoneOffset + "') >= '" + startDate
                            + "'");
            queryBuffer =
                    queryBuffer.append(" AND CONVERT_TZ(alert.generatedAt, '" + systemTimeZoneOffset + "', '" + userTimeZoneOffset + "') <= '" + endDate
                            + "'");
        }
        try {
            findCountByQuery(queryBuffer.toString(), parameters);
        } catch (Exception e) {
            System.out.println(e);
        }
        return findCountByQuery(queryBuffer.toString(), parameters);
    }

    @Override
    public List<Event> findByAccountHolder(AccountHolder accountHolder, int maxResults) {
        SearchParams params = new SearchParams();
        params.setOrder(SearchParams.Order.DESC);
        if (maxResults > 0) {
            params.setMaxResults(maxResults);
        }
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("accountHolder", accountHolder);
        return findByCriteria(params, conditions);
    }

    @Override
    public List<Event> findBySourceEventId(String sourceEventId, String source) {
        // A null source leaves the source out of the conditions, so events with that sourceEventId
        // from any source are returned, possibly several.
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("sourceEventId", sourceEventId);
        if (source != null) {
            conditions.put("source", source);
        }
        return findByCriteria(null, conditions);
    }

    @Override
    public Event findByParam(String param) {
        // Looks up one event by the uuid_eq condition; listEvents uses it to turn marker strings
        // into events.
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("uuid_eq", param);
        return findDistinctByCriteria(conditions);
    }

    @Override
    public List<Event> findByTenant(Tenant tenant) {
        // The tenant is matched as the accountHolder; a default SearchParams is passed, so any
        // paging or ordering comes from its defaults.
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("accountHolder", tenant);
        return findByCriteria(new SearchParams(), conditions);
    }

    // Formats the zone's current offset as "+H:M" for use with CONVERT_TZ
    private String getTimeZoneOffset(DateTimeZone userTimeZone) {
        // Takes the zone's offset at the current instant, so a zone with daylight saving gives its
        // present offset whatever the event's time.
        DateTime dateTime = new DateTime(userTimeZone);
        float timeZoneOffsetMillis = userTimeZone.getOffset(dateTime.getMillis());
        // Milliseconds to fractional hours: 19800000 ms gives 5.5, and -34200000 ms gives -9.5.
        float timeZoneOffsetHours = timeZoneOffsetMillis / (3600 * 1000);
        String timeZoneOffsetHrs = Float.toString(timeZoneOffsetHours);
        // A zero or positive offset gets an explicit "+"; Float.toString already supplies the "-"
        // for negative ones.
        if (timeZoneOffsetHours >= 0) {
            timeZoneOffsetHrs = "+" + timeZoneOffsetHrs;
        }
        String timezoneoffsetFormatted = "";
        // Splits at the decimal point: the whole-hour text keeps the sign, and the fraction text
        // such as ".5" is turned into minutes. "+5.5" becomes "+5:30", "-9.5" becomes "-9:30",
        // "+5.75" becomes "+5:45"; minutes are not zero-padded, so a whole hour like "+1.0"
        // becomes "+1:0".
        if (timeZoneOffsetHrs.indexOf('.') != -1) {
            String timezoneoffsethours = timeZoneOffsetHrs.substring(0, timeZoneOffsetHrs.indexOf('.'));
            String timezoneoffsetminutes = timeZoneOffsetHrs.substring(timeZoneOffsetHrs.indexOf('.'));
            Integer timezoneoffmins = Math.round((new Float(timezoneoffsetminutes)).floatValue() * 60);
            timezoneoffsetFormatted = timezoneoffsethours + ":" + timezoneoffmins.toString();
        } else {
            // Reached only when the float text has no decimal point; appends zero minutes.
            timezoneoffsetFormatted = timeZoneOffsetHrs + ":" + "00";
        }
        return timezoneoffsetFormatted;
    }

    @Override
    public EventWrapper listEventsForTenantAndItsUsers(Tenant tenant, String startMarker, String marker, String startDate, String endDate, String source,
            String severity, String category, String scope, String q, Integer pageSize) {
        // Covers the tenant's own events and those of every user that userDAO finds under the
        // tenant.
        return listEvents(tenant, null, startMarker, marker, startDate, endDate, source, severity, category, scope, q, pageSize,
                FetchEventLevel.UNDERTENANTANDITSUSERS);
    }

    @Override
    public EventWrapper listEventsForTenantAndUser(Tenant tenant, User user, String startMarker, String marker, String startDate, String endDate, String source,
            String severity, String category, String scope, String q, Integer pageSize) {
        // Both tenant and user are read by this level's branch and must be non-null.
        return listEvents(tenant, user, startMarker, marker, startDate, endDate, source, severity, category, scope, q, pageSize,
                FetchEventLevel.UNDERTENANTANDUSER);
    }

    @Override
    public EventWrapper listEventsForTenant(Tenant tenant, String startMarker, String marker, String startDate, String endDate, String source, String severity,
            String category, String scope, String q, Integer pageSize) {
        // Covers the tenant's own events only.
        return listEvents(tenant, null, startMarker, marker, startDate, endDate, source, severity, category, scope, q, pageSize, FetchEventLevel.UNDERTENANT);
    }

    @Override
    public EventWrapper listEventsForUser(User user, String startMarker, String marker, String startDate, String endDate, String source, String severity,
            String category, String scope, String q, Integer pageSize) {
        // Covers the user's events only.
        return listEvents(null, user, startMarker, marker, startDate, endDate, source, severity, category, scope, q, pageSize, FetchEventLevel.UNDERUSER);
    }

    @Override
    public EventWrapper listAllEvents(String startMarker, String marker, String startDate, String endDate, String source, String severity, String category,
            String scope, String q, Integer pageSize) {
        // Covers every event whose accountHolder class is 1 or 4.
        return listEvents(null, null, startMarker, marker, startDate, endDate, source, severity, category, scope, q, pageSize,
                FetchEventLevel.UNDERALLTENANTANDUSERS);
    }

    /**
     * Serves one of three modes, chosen by which arguments are non-blank: a date range, a marker
     * pair for the next page, or a first page. The query text is put together from a base (start
     * or countStart), a mode-specific middle, and a shared end holding scope, filters and order.
     * commonParameters feeds the end and the date range, while eventParameters and
     * newEventParameters hold the marker values and get commonParameters merged in before use.
     */
    private EventWrapper listEvents(Tenant tenant, User user, String startMarker, String marker, String startDate, String endDate, String source,
            String severity, String category, String scope, String q, Integer pageSize, FetchEventLevel fetchEventLevel) {
        Map<String, Object> commonParameters = new HashMap<String, Object>();
        Map<String, Object> eventParameters = new HashMap<String, Object>();
        Map<String, Object> newEventParameters = new HashMap<String, Object>();
        SearchParams params = new SearchParams();
        StringBuffer start = new StringBuffer();
        StringBuffer countStart = new StringBuffer();
        StringBuffer eventsmiddle = new StringBuffer();
        StringBuffer newEventsmiddle = new StringBuffer();
        StringBuffer totalEventsmiddle = new StringBuffer();
        StringBuffer end = new StringBuffer();
        List<Event> events = null;
        List<Event> newEvents = null;

        EventWrapper eventWrapper = new EventWrapper();

        // The always-true id test gives every later piece a WHERE to attach to with AND.
        start.append("FROM Event event WHERE event.id IS NOT NULL");
        countStart.append("SELECT count(*) FROM Event event WHERE event.id IS NOT NULL");

        if (StringUtils.isNotBlank(startDate) && StringUtils.isNotBlank(endDate)) {
            // Both bounds use the form yyyy-MM-dd-HH:mm:ss, are parsed in the JVM's default zone,
            // and are inclusive; the range takes precedence over markers when both are given.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
            eventsmiddle.append(" AND (event.generatedAt <= :endDate AND event.generatedAt >= :startDate) ");

            try {
                commonParameters.put("endDate", sdf.parse(endDate));
                commonParameters.put("startDate", sdf.parse(startDate));
            } catch (ParseException e) {
                // This should never happen if called from service layer
                logger.error("This should never happen if called from service layer");
            }

        } else if (StringUtils.isNotBlank(marker) && StringUtils.isNotBlank(startMarker)) {
            // marker is the uuid of the last event of the previous page and startMarker that of
            // the first event the client saw, as set on the wrapper below; both must resolve to an
            // event, since their fields are read at once.
            Event markerEvent = findByParam(marker);
            Event startMarkerEvent = findByParam(startMarker);
            // The cursor follows the (generatedAt, id) descending order set on the end, so events
            // sharing a timestamp are split by id. With the start marker at time 10 and id 7, an
            // event at time 10 with id 9 counts as new, while one at time 10 with id 5 falls on
            // the older side and is counted in the total.
            eventsmiddle
                    .append(" AND ((event.generatedAt < :markerEventGeneratedAt) OR (event.generatedAt = :markerEventGeneratedAt AND event.id < :markerEventId)) ");
            newEventsmiddle
                    .append(" AND ((event.generatedAt > :startMarkerEventGeneratedAt) OR (event.generatedAt = :startMarkerEventGeneratedAt AND event.id > :startMarkerEventId)) ");
            totalEventsmiddle
                    .append(" AND ((event.generatedAt < :startMarkerEventGeneratedAt) OR (event.generatedAt = :startMarkerEventGeneratedAt AND event.id <= :startMarkerEventId)) ");

            eventParameters.put("markerEventGeneratedAt", markerEvent.getGeneratedAt());
            eventParameters.put("markerEventId", markerEvent.getId());
            newEventParameters.put("startMarkerEventGeneratedAt", startMarkerEvent.getGeneratedAt());
            newEventParameters.put("startMarkerEventId", startMarkerEvent.getId());
        }

        // Each branch adds both the scope clause and the values it names, and these sit in
        // commonParameters so that every query built from the end gets them.
        if (fetchEventLevel.equals(FetchEventLevel.UNDERTENANTANDITSUSERS) && tenant != null) {
            Map<String, Object> userParameters = new HashMap<String, Object>();
            userParameters.put("tenantId", tenant.getId());

            // The loaded users are bound as a collection; the count queries below expand it
            // through setParameterList.
            List<User> usersUnderTenant = userDAO.findByQuery("FROM User usr WHERE usr.tenant.id=:tenantId", userParameters, null);
            end = end
                    .append(" AND ((event.accountHolder.class=1 AND event.accountHolder.id=:tenantId) OR (event.accountHolder.class=4 AND event.accountHolder IN (:usersUnderTenant))) ");
            commonParameters.put("tenantId", tenant.getId());
            commonParameters.put("usersUnderTenant", usersUnderTenant);

        } else if (fetchEventLevel.equals(FetchEventLevel.UNDERTENANT) && tenant != null) {
            end = end.append(" AND (event.accountHolder.class=1 AND event.accountHolder.id=:tenantId) ");
            commonParameters.put("tenantId", tenant.getId());
        } else if (fetchEventLevel.equals(FetchEventLevel.UNDERUSER) && user != null) {
            end = end.append(" AND (event.accountHolder.class=4 AND event.accountHolder.id=:userId) ");
            commonParameters.put("userId", user.getId());
        } else if (fetchEventLevel.equals(FetchEventLevel.UNDERALLTENANTANDUSERS)) {
            end = end.append(" AND ((event.accountHolder.class=1) OR (event.accountHolder.class=4)) ");
        } else if (fetchEventLevel.equals(FetchEventLevel.UNDERTENANTANDUSER)) {
            end =
                    end
                            .append(" AND ((event.accountHolder.class=1 AND event.accountHolder.id=:tenantId) OR (event.accountHolder.class=4 AND event.accountHolder.id=:userId)) ");
            commonParameters.put("tenantId", tenant.getId());
            commonParameters.put("userId", user.getId());

        }

        // Filters go on the shared end, so the page, new-event and count queries all apply them
        // equally.
        if (StringUtils.isNotBlank(source)) {

            end.append(" AND event.source=:source");

            commonParameters.put("source", source);

        }
        if (StringUtils.isNotBlank(severity)) {

            end.append(" AND event.severity=:severity");
            // Upper-cased and turned into the enum with valueOf; a name that matches no constant
            // throws IllegalArgumentException. Category and scope below work the same way.
            commonParameters.put("severity", Event.Severity.valueOf(severity.toUpperCase()));

        }
        if (StringUtils.isNotBlank(category)) {

            end.append(" AND event.category=:category");
            commonParameters.put("category", Event.Category.valueOf(category.toUpperCase()));

        }
        if (StringUtils.isNotBlank(scope)) {

            end.append(" AND event.scope=:scope");
            commonParameters.put("scope", Event.Scope.valueOf(scope.toUpperCase()));

        }
        if (StringUtils.isNotBlank(q)) {
            end = end.append(" AND (event.message LIKE :q )");
            commonParameters.put("q", "%" + q + "%");
        }

        // Sorting on id as well as generatedAt gives a total order, which the marker conditions
        // depend on to skip or repeat no rows.
        end.append(" ORDER BY event.generatedAt DESC, event.id DESC");
        // pageSize limits only the queries that receive params; the date-range mode does not pass
        // it, so a range returns every match.
        params.setMaxResults(pageSize);
        if (StringUtils.isNotBlank(startDate) && StringUtils.isNotBlank(endDate)) {

            // In range mode the count is the list size and there are no new events; the markers
            // come from the first and last rows so paging can continue.
            String query = start.toString() + eventsmiddle.toString() + end.toString();
            events = findByQuery(query, commonParameters, null);
            eventWrapper.setEvents(events);
            eventWrapper.setCount(events.size());
            eventWrapper.setNewEvents(0);
            if (!events.isEmpty()) {
                eventWrapper.setStartMarker(events.get(0).getUuid());
                eventWrapper.setMarker(events.get(events.size() - 1).getUuid());
            }

        } else if (StringUtils.isNotBlank(marker) && StringUtils.isNotBlank(startMarker)) {

            String query = start.toString() + newEventsmiddle.toString() + end.toString();
            // Merging into newEventParameters leaves it holding the start marker values plus every
            // scope and filter value, which is why the count query below can reuse it.
            newEventParameters.putAll(commonParameters);
            // Fetched without a limit, so newEvents.size() is the exact number of events newer
            // than the start marker.
            newEvents = findByQuery(query, newEventParameters, null);

            query = start.toString() + eventsmiddle.toString() + end.toString();
            eventParameters.putAll(commonParameters);
            events = findByQuery(query, eventParameters, params);

            // The total counts everything at or below the start marker, so the count stays the
            // same as the client pages down and new events arrive.
            query = countStart.toString() + totalEventsmiddle.toString() + end.toString();
            Session session = getSession();
            Query countQuery = session.createQuery(query);
            // Collection values such as the tenant's user list must go through setParameterList so
            // the IN list expands; any other value is bound as a single parameter.
            for (Map.Entry<String, Object> entry : newEventParameters.entrySet()) {
                if (entry.getValue() instanceof Collection) {
                    Collection<?> values = (Collection<?>) entry.getValue();
                    countQuery.setParameterList(entry.getKey(), values);
                } else {
                    countQuery.setParameter(entry.getKey(), entry.getValue());
                }
            }
            // count(*) yields one Long row; intValue narrows it for the wrapper.
            Object count = countQuery.list().get(0);
            Long totalEventsCount = (Long) count;
            eventWrapper.setEvents(events);
            eventWrapper.setCount(totalEventsCount.intValue());
            eventWrapper.setNewEvents(newEvents.size());
            if (!events.isEmpty()) {
                // The start marker is passed back unchanged so that new events keep being measured
                // from the same first event, while the marker moves to the last event of this
                // page.
                eventWrapper.setStartMarker(startMarker);
                eventWrapper.setMarker(events.get(events.size() - 1).getUuid());
            }

        } else {
            // First page: no middle clause; the page is limited by pageSize and the count covers
            // everything in scope.
            String query = start.toString() + end.toString();
            events = findByQuery(query, commonParameters, params);
            query = countStart.toString() + end.toString();
            Session session = getSession();
            Query countQuery = session.createQuery(query);
            for (Map.Entry<String, Object> entry : commonParameters.entrySet()) {
                if (entry.getValue() instanceof Collection) {
                    Collection<?> values = (Collection<?>) entry.getValue();
                    countQuery.setParameterList(entry.getKey(), values);
                } else {
                    countQuery.setParameter(entry.getKey(), entry.getValue());
                }
            }
            Object count = countQuery.list().get(0);
            Long totalEventsCount = (Long) count;
            eventWrapper.setEvents(events);
            eventWrapper.setCount(totalEventsCount.intValue());
            eventWrapper.setNewEvents(0);

            // The markers are set only when there are rows; with an empty result they stay at
            // whatever EventWrapper starts with.
            if (!events.isEmpty()) {
                eventWrapper.setStartMarker(events.get(0).getUuid());
                eventWrapper.setMarker(events.get(events.size() - 1).getUuid());
            }
        }
        return eventWrapper;
    }

    @Override
    public Long getCountOfAllTenantAndUserLevelEventsForGivenDate(String userTimeZone, String date) {
        // Both the zone and the date must be non-blank for the day window to apply.
        return findAllEventsCount(userTimeZone, date, null, null, FetchEventLevel.UNDERALLTENANTANDUSERS);

    }

    @Override
    public Long getCountOfAllTenantAndUserLevelEvents() {
        // No window and no scope ids: counts every tenant and user event.
        return findAllEventsCount(null, null, null, null, FetchEventLevel.UNDERALLTENANTANDUSERS);

    }

    @Override
    public Long getCountOfAllEventsUnderTenant(Tenant tenant) {
        // Counts every event of the tenant; the tenant must be non-null.
        return findAllEventsCount(null, null, tenant, null, FetchEventLevel.UNDERTENANT);

    }

    @Override
    public Long getCountOfAllEventsForGivenDateUnderTenantAndItsUsers(String userTimeZone, String date, Tenant tenant) {
        // The tenant's users are loaded through userDAO, as in fetchAllEvents.
        return findAllEventsCount(userTimeZone, date, tenant, null, FetchEventLevel.UNDERTENANTANDITSUSERS);

    }

    @Override
    public Long getCountOfAllEventsUnderUser(User user) {
        // Counts every event of the user; the user must be non-null.
        return findAllEventsCount(null, null, null, user, FetchEventLevel.UNDERUSER);

    }

    @Override
    public Long getCountOfAllEventsForGivenDateUnderTenantAndUser(String userTimeZone, String date, Tenant tenant, User user) {
        // Both tenant and user must be non-null.
        return findAllEventsCount(userTimeZone, date, tenant, user, FetchEventLevel.UNDERTENANTANDUSER);

    }

    @Override
    public Long getCountOfAllEventsForGivenDateUnderUser(String userTimeZone, String date, User user) {
        // Only the user is read; the window applies when date and zone are given.
        return findAllEventsCount(userTimeZone, date, null, user, FetchEventLevel.UNDERUSER);

    }

}
