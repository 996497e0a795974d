/*
 * Saves three events of tenant 1 and three of user 1 at fixed UTC instants and checks the EventDAO
 * listings that group events by calendar date in a given zone. Results are compared as epoch
 * milliseconds. Two tests commit their events through a TransactionTemplate and delete them in a
 * finally block, because the query they call does not see the test transaction's rows. The
 * remaining test saves inside the class transaction, which is rolled back. One test also switches
 * the JVM default locale and restores it afterwards.
 */
package com.galvedex.persistence.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvedex.model.AccountHolder;
import com.galvedex.model.Event;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.EventDAO;
import com.galvedex.persistence.TenantDAO;
import com.galvedex.persistence.UserDAO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Events near midnight UTC, read in Asia/Kolkata (UTC+5:30) for the tenant and in
 * America/Sao_Paulo (UTC-3) for the user, so reading them in the wrong zone moves some of them to
 * another date.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
@Transactional
public class EventDAOImplTest {

    private static final String TENANT_ZONE = "Asia/Kolkata";

    private static final String USER_ZONE = "America/Sao_Paulo";

    @Autowired
    private EventDAO eventDAO;

    @Autowired
    private TenantDAO tenantDAO;

    @Autowired
    private UserDAO userDAO;

    @Autowired
    private PlatformTransactionManager transactionManager;

    // Kolkata: 03-02 01:30, 03-01 22:30, 03-02 15:30
    private final Date t1 = utc("2021-03-01 20:00");
    /**
     * t1 and t2 share a UTC day, but in Kolkata t1 moves to the next day, joining t3.
     */
    private final Date t2 = utc("2021-03-01 17:00");
    private final Date t3 = utc("2021-03-02 10:00");

    // Sao Paulo: 03-01 22:00, 03-01 20:00, 03-02 02:00
    private final Date u1 = utc("2021-03-02 01:00");
    private final Date u2 = utc("2021-03-01 23:00");
    private final Date u3 = utc("2021-03-02 05:00");

    /**
     * Parses in UTC whatever the JVM default zone is. The checked ParseException is rethrown
     * unchecked so the instance field initializers can call this method.
     */
    private static Date utc(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private Tenant tenant;

    private User user;

    /**
     * Sets the tenant and user fields as a side effect, and the assertions read them afterwards.
     * It flushes so the queries see the six rows, and the returned ids let the committing test
     * delete them.
     */
    private List<Long> saveEvents() {
        tenant = tenantDAO.find(1L);
        user = userDAO.find(1L);
        List<Long> ids = new ArrayList<Long>();
        for (Date at : new Date[] { t1, t2, t3 }) {
            ids.add(save(at, tenant));
        }
        for (Date at : new Date[] { u1, u2, u3 }) {
            ids.add(save(at, user));
        }
        eventDAO.flush();
        return ids;
    }

    private Long save(Date at, AccountHolder holder) {
        return eventDAO.save(new Event(at, "event.test", null, holder, Event.Source.PORTAL, Event.Scope.ACCOUNT,
                Event.Category.ACCOUNT, Event.Severity.INFORMATION, true)).getId();
    }

    /**
     * Epoch milliseconds let a java.util.Date and a java.sql.Timestamp of the same instant compare
     * equal, which equals between the two classes does not ensure.
     */
    private List<Long> times(List<Event> events) {
        List<Long> times = new ArrayList<Long>();
        for (Event event : events) {
            times.add(event.getGeneratedAt().getTime());
        }
        return times;
    }

    private List<Long> times(Date... dates) {
        List<Long> times = new ArrayList<Long>();
        for (Date date : dates) {
            times.add(date.getTime());
        }
        return times;
    }

    /**
     * The dates query runs on its own connection from the DataSource, so it sees committed rows
     * only: the events are committed here and deleted at the end.
     */
    @Test
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void listsOneLatestEventPerLocalDateNewestDateFirst() {
        // NOT_SUPPORTED suspends the class-level transaction, so this template's transaction
        // really commits the events.
        TransactionTemplate tx = new TransactionTemplate(transactionManager);
        final List<Long> ids = tx.execute(new TransactionCallback<List<Long>>() {
            public List<Long> doInTransaction(TransactionStatus status) {
                return saveEvents();
            }
        });
        // Read in UTC instead, t1 (20:00) would be the latest of its day and the tenant list would
        // end in t1, and u2 would stand for the earlier user day, so each expected pair fails in
        // the wrong zone.
        try {
            // Kolkata dates: 03-02 holds t1 and t3, 03-01 holds t2.
            assertEquals(times(t3, t2),
                    times(eventDAO.fetchAllEventsDatesUnderTenant(TENANT_ZONE, tenant, null, 1, 0, null, null)));
            // Sao Paulo dates: 03-02 holds u3, 03-01 holds u1 and u2.
            assertEquals(times(u3, u1),
                    times(eventDAO.fetchAllEventsDatesUnderUser(USER_ZONE, user, null, 1, 0, null, null)));
        } finally {
            // Deleting in a second committed transaction removes the rows even when an assertion
            // above has failed.
            tx.execute(new TransactionCallbackWithoutResult() {
                protected void doInTransactionWithoutResult(TransactionStatus status) {
                    for (Long id : ids) {
                        eventDAO.delete(eventDAO.find(id));
                    }
                }
            });
        }
    }

    @Test
    public void listsTheEventsOfOneLocalDate() {
        // No commit is needed here: the events are saved and read inside the class-level
        // transaction, which rolls them back.
        saveEvents();
        // The tenant's later local day holds t1 at 01:30 and t3 at 15:30, listed newest first; t2,
        // on the earlier local day, is left out.
        assertEquals(times(t3, t1), times(eventDAO.fetchAllEventsForGivenDateUnderTenant(TENANT_ZONE, "2021-03-02", tenant, 1,
                0, null, null, null, false)));
        // u1 and u2 are listed newest first. u1 already lies on the next day in UTC, so only a
        // query that reads dates in the user's zone puts it here.
        assertEquals(times(u1, u2), times(eventDAO.fetchAllEventsForGivenDateUnderUser(USER_ZONE, "2021-03-01", user, 1, 0,
                null, null, null, false)));
    }

    /**
     * With a Monday-first default locale, "This Week" still starts on the last Sunday, so it lists
     * an event of today. The user's zone is picked so that their today is not a Sunday, the one day
     * on which both kinds of week start alike.
     */
    @Test
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void thisWeekListsTodaysEventUnderAMondayFirstLocale() {
        // Truncated to whole seconds so the stored time read back can equal now exactly.
        final Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
        // Etc/GMT+12 is UTC−12, because the sign in these zone names is reversed.
        String zone = "Etc/GMT+12";
        Calendar local = Calendar.getInstance(TimeZone.getTimeZone(zone));
        local.setTime(now);
        if (local.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            // UTC+13 is 25 hours ahead of UTC−12, so when it is Sunday in the one it is Monday or
            // Tuesday in the other.
            zone = "Etc/GMT-13";
        }
        TransactionTemplate tx = new TransactionTemplate(transactionManager);
        final Long id = tx.execute(new TransactionCallback<Long>() {
            public Long doInTransaction(TransactionStatus status) {
                tenant = tenantDAO.find(1L);
                return save(now, tenant);
            }
        });
        // The default locale is global to the JVM, so it is restored in the finally block.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            List<Long> listed = times(eventDAO.fetchAllEventsDatesUnderTenant(zone, tenant, "This Week", 1, 0, null, null));
            assertTrue("This Week in " + zone + " lists " + listed, listed.contains(now.getTime()));
        } finally {
            Locale.setDefault(locale);
            tx.execute(new TransactionCallbackWithoutResult() {
                protected void doInTransactionWithoutResult(TransactionStatus status) {
                    eventDAO.delete(eventDAO.find(id));
                }
            });
        }
    }
}
