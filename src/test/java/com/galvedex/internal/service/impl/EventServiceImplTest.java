/*
 * Builds tenants, users and events in the test's transaction through small helpers and checks what
 * the event service counts and lists. The first test puts one event on a tenant, three on its
 * admin and one on another user. The second lists a user's events with its tenant loaded on its
 * own, then expects IllegalArgumentException when a different tenant is named. Each test's data is
 * rolled back afterwards.
 */
package com.galvedex.internal.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galvedex.internal.service.EventService;
import com.galvedex.model.AccountHolder;
import com.galvedex.model.AccountType;
import com.galvedex.model.Event;
import com.galvedex.model.Profile;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;

import java.util.Date;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/** Event counts through the start's event service (rolled back after each test). */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
@Transactional
public class EventServiceImplTest {

    @Autowired
    private EventService eventService;

    @Autowired
    private SessionFactory sessionFactory;

    private Tenant tenant(Session session, String name) {
        Tenant tenant = new Tenant();
        tenant.setName(name);
        // Account type 2 comes from the seed data, and the id assigned on save is later appended
        // to user names.
        tenant.setAccountType((AccountType) session.get(AccountType.class, 2L));
        session.save(tenant);
        return tenant;
    }

    private User user(Session session, Tenant tenant, String name, long profile) {
        User user = new User();
        user.setUserName(name + tenant.getId());
        user.setTenant(tenant);
        // The caller picks the seed profile by id: the first test uses 5 for the admin and 6 for a
        // plain user.
        user.setProfile((Profile) session.get(Profile.class, profile));
        session.save(user);
        return user;
    }

    private void events(Session session, AccountHolder holder, int count) {
        for (int i = 0; i < count; i++) {
            // Source, scope, category and severity are fixed, so the tests vary only the holder
            // and the count.
            session.save(new Event(new Date(), "event.test", null, holder, Event.Source.PORTAL, Event.Scope.ACCOUNT,
                    Event.Category.ACCOUNT, Event.Severity.INFORMATION, true));
        }
    }

    @Test
    public void aTenantAdminCountsTheEventsOfTheTenantAndAllItsUsers() {
        Session session = sessionFactory.getCurrentSession();
        Tenant tenant = tenant(session, "events");
        User admin = user(session, tenant, "admin", 5L);
        events(session, tenant, 1);
        events(session, admin, 3);
        events(session, user(session, tenant, "user", 6L), 1);
        // The flush makes the saved rows visible to the service's queries within the same
        // transaction.
        session.flush();

        // One tenant event, plus three admin events, plus one event of the other user gives 5, so
        // an admin's count covers its whole tenant.
        assertEquals(Long.valueOf(5), eventService.getEventsCount(admin, null));
        // Listing by the tenant itself, with arguments 1 and 10, returns only the single event
        // held by the tenant.
        assertEquals(1, eventService.getEvents(tenant, 1, 10).size());
    }

    @Test
    public void aUserListsItsOwnEventsWithItsTenantReadApartButNotUnderAnotherTenant() {
        Session session = sessionFactory.getCurrentSession();
        Tenant tenant = tenant(session, "own");
        Tenant other = tenant(session, "other");
        User user = user(session, tenant, "user", 6L);
        events(session, user, 2);
        session.flush();
        session.clear(); // the user and its tenant read apart, as separate sessions read them
        User kept = (User) session.get(User.class, user.getId());
        session.clear();
        // The second clear makes this tenant a separate object from the one reached through the
        // kept user.
        Tenant read = (Tenant) session.get(Tenant.class, tenant.getId());

        assertEquals(2, eventService.listEventsForUser(read, kept, null, null, null, null, null, null, null, null, null, 10)
                .getEvents().size());
        try {
            // The user belongs to tenant, not other, so the service must throw; the empty catch
            // makes that exception the pass.
            eventService.listEventsForUser(other, kept, null, null, null, null, null, null, null, null, null, 10);
            fail("a user of another tenant is listed");
        } catch (IllegalArgumentException refused) {
        }
    }
}
