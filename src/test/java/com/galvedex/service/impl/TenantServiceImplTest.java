/*
 * Drives TenantService.changeState on tenants that the test creates and commits. It then reads
 * back the stored tenant, its TenantStateChangeTransaction and TenantChange rows, and the
 * PortalEvents that were published. A listener on the context's event multicaster collects events
 * while a test runs. The ids of tenants made here are kept so the @After method can mark those
 * tenants removed. Reads go through a fresh Hibernate session so they see committed rows. The last
 * test compares DateTimeService's current date with the system clock.
 */
package com.galvedex.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galvedex.event.PortalEvent;
import com.galvedex.event.TenantSuspension;
import com.galvedex.event.TenantTermination;
import com.galvedex.model.AccountType;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantChange;
import com.galvedex.service.DateTimeService;
import com.galvedex.service.TenantService;
import com.galvedex.service.exceptions.TenantStateChangeFailedException;
import com.pelvaro.cpbm.core.workflow.model.TenantStateChangeTransaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationEventMulticaster;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The tenant state changes SuspendAccountJob, SpendLimitService and TrialServiceImpl make through
 * changeState, and the business clock the jobs read.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
public class TenantServiceImplTest {

    @Autowired
    private ApplicationContext context;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private DateTimeService dateTimeService;

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Filled by the listener during a test; JUnit 4 builds a new test instance for each test
     * method, so each test starts with an empty list.
     */
    private final List<PortalEvent> events = new ArrayList<PortalEvent>();

    /**
     * Method reference used as the ApplicationListener; it appends every event it is handed to
     * events.
     */
    private final ApplicationListener<PortalEvent> listener = events::add;

    /**
     * Ids of tenants saved by tenant(), marked removed by stopListening.
     */
    private final List<Long> created = new ArrayList<Long>();

    private ApplicationEventMulticaster multicaster() {
        // Fetches the multicaster under the standard bean name AbstractApplicationContext
        // registers it with, so a listener can be added and removed at runtime without being
        // declared as a bean.
        return context.getBean(AbstractApplicationContext.APPLICATION_EVENT_MULTICASTER_BEAN_NAME,
                ApplicationEventMulticaster.class);
    }

    @Before
    public void listen() {
        // Registered before each test so events published during changeState are captured.
        multicaster().addApplicationListener(listener);
    }

    /** Soft-deletes the tenants made here, so that jobs run over all tenants by other tests skip them. */
    @After
    public void stopListening() {
        multicaster().removeApplicationListener(listener);
        // Skipped when no tenant was made, as in anUnknownTenantFails, so the query never gets an
        // empty id list.
        if (!created.isEmpty()) {
            // Needs its own transaction because getCurrentSession requires one to be bound and the
            // test class is not transactional.
            new TransactionTemplate(transactionManager).execute(status -> sessionFactory.getCurrentSession()
                    .createQuery("update Tenant set removed = :now where id in (:ids)").setParameter("now", new Date())
                    .setParameterList("ids", created).executeUpdate());
        }
    }

    private Tenant tenant(final Tenant.State state) {
        // Saves and commits in a separate transaction so that changeState, running in its own, can
        // find the tenant.
        return new TransactionTemplate(transactionManager).execute(status -> {
            Session session = sessionFactory.getCurrentSession();
            Tenant tenant = new Tenant();
            tenant.setName("tsi-" + tenant.getUuid());
            tenant.setAccountType((AccountType) session.get(AccountType.class, 2L));
            tenant.setState(state);
            session.save(tenant);
            // Read after save, which assigns the generated id.
            created.add(tenant.getId());
            return tenant;
        });
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> list(String hql, Tenant tenant) {
        // A new session rather than the current one, so the results come from the database after
        // changeState has committed; it is closed in finally whether or not the query succeeds.
        Session session = sessionFactory.openSession();
        try {
            return session.createQuery(hql).setParameter("id", tenant.getId()).list();
        } finally {
            session.close();
        }
    }

    private Tenant stored(Tenant tenant) {
        // Expects the tenant to exist; get(0) throws if the query returns no row.
        return this.<Tenant>list("from Tenant where id = :id", tenant).get(0);
    }

    private List<TenantStateChangeTransaction> transactions(Tenant tenant) {
        return list("from TenantStateChangeTransaction where discriminatorTenant.id = :id", tenant);
    }

    private List<PortalEvent> eventsOf(Tenant tenant) {
        List<PortalEvent> found = new ArrayList<PortalEvent>();
        for (PortalEvent event : events) {
            // Matches by uuid rather than by reference, so an event whose source is another
            // instance of the same tenant still counts; events with non-Tenant sources are
            // skipped.
            if (event.getSource() instanceof Tenant && tenant.getUuid().equals(((Tenant) event.getSource()).getUuid())) {
                found.add(event);
            }
        }
        return found;
    }

    @Test
    public void suspendingCompletesTheTransactionRecordsTheCauseAndPublishesTheSuspension() throws Exception {
        Tenant tenant = tenant(Tenant.State.ACTIVE);

        // Moves an ACTIVE tenant to SUSPENDED, passing the cause as a string and a memo.
        tenantService.changeState(tenant.getUuid(), "SUSPENDED", "PAYMENT_FAILURE", "suspended by job");

        assertEquals(Tenant.State.SUSPENDED, stored(tenant).getState());
        List<TenantStateChangeTransaction> transactions = transactions(tenant);
        assertEquals(1, transactions.size());
        TenantStateChangeTransaction transaction = transactions.get(0);
        // The transaction must be closed, with state COMPLETED and an end date set.
        assertEquals("COMPLETED", transaction.getState());
        assertNotNull(transaction.getEndDate());
        assertEquals("suspended by job", transaction.getMemo());
        assertEquals(Tenant.State.ACTIVE, transaction.getTenantInitialState());
        assertEquals(Tenant.State.SUSPENDED, transaction.getTenantTargetState());
        // The cause string passed to changeState must come back as the PAYMENT_FAILURE enum value
        // on a single TenantChange row.
        List<TenantChange> changes = list("from TenantChange where tenant.id = :id", tenant);
        assertEquals(1, changes.size());
        assertEquals(TenantChange.StateChangeCause.PAYMENT_FAILURE, changes.get(0).getCause());
        List<PortalEvent> published = eventsOf(tenant);
        // Only events whose source is this tenant are counted, so events published for other
        // tenants do not disturb the count.
        assertEquals(1, published.size());
        assertTrue(published.get(0).getPayload() instanceof TenantSuspension);
    }

    @Test
    public void terminatingWithoutCauseRecordsNoCause() throws Exception {
        Tenant tenant = tenant(Tenant.State.ACTIVE);

        // With a null cause the state still changes and a TenantTermination event is published,
        // but no TenantChange row may be written.
        tenantService.changeState(tenant.getUuid(), "TERMINATED", null, "trial expired");

        assertEquals(Tenant.State.TERMINATED, stored(tenant).getState());
        assertEquals(0, list("from TenantChange where tenant.id = :id", tenant).size());
        assertTrue(eventsOf(tenant).get(0).getPayload() instanceof TenantTermination);
    }

    @Test(expected = TenantStateChangeFailedException.class)
    public void anUnknownTenantFails() throws Exception {
        // A uuid with no tenant behind it must raise TenantStateChangeFailedException rather than
        // return quietly.
        tenantService.changeState("no-such-tenant-uuid", "SUSPENDED", null, "memo");
    }

    @Test
    public void changingToTheCurrentStateDoesNothing() throws Exception {
        Tenant tenant = tenant(Tenant.State.SUSPENDED);

        // The tenant is already SUSPENDED, so the call must record no transaction or TenantChange
        // and publish no event.
        tenantService.changeState(tenant.getUuid(), "SUSPENDED", "PAYMENT_FAILURE", "again");

        assertEquals(0, transactions(tenant).size());
        assertEquals(0, list("from TenantChange where tenant.id = :id", tenant).size());
        assertEquals(0, eventsOf(tenant).size());
    }

    @Test
    public void theBusinessClockIsTheSystemClock() {
        long before = System.currentTimeMillis();
        long now = dateTimeService.getCurrentDate().getTime();
        // The business date must lie between two system-clock readings taken just before and just
        // after it.
        assertTrue(before <= now && now <= System.currentTimeMillis());
    }
}
