/*
 * Every handle in these tests belongs to one subscription saved before each test and shares the
 * name sh-vm-1, the type VM and the user root. Only the service instance uuid, the state and the
 * deactivation date vary. findByParam is called with the name, an instance uuid and a type, and
 * the tests check which of several matching handles it picks: the one with the latest deactivation
 * date when none is live, or a PROVISIONING handle over a terminated one. Rows are rolled back
 * with each test's transaction.
 */
package com.galvedex.persistence.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galvedex.model.Subscription;
import com.galvedex.model.SubscriptionHandle;
import com.galvedex.model.User;
import com.galvedex.persistence.SubscriptionDAO;
import com.galvedex.persistence.SubscriptionHandleDAO;
import com.galvedex.persistence.TenantDAO;
import com.galvedex.persistence.UserDAO;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/**
 * A resource handle's lookup prefers the live handle, else the most recently deactivated one.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
@Transactional
public class SubscriptionHandleDAOImplTest {

    /**
     * In milliseconds, as a long so that multiples of it stay in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Autowired
    private SubscriptionHandleDAO subscriptionHandleDAO;

    @Autowired
    private SubscriptionDAO subscriptionDAO;

    @Autowired
    private TenantDAO tenantDAO;

    @Autowired
    private UserDAO userDAO;

    /**
     * The subscription that owns every handle saved in a test.
     */
    private Subscription subscription;

    private User root;

    @Before
    public void saveSubscription() {
        // Seeded user 1 and tenant 1; the subscription needs no other fields for these lookups.
        root = userDAO.find(1L);
        subscription = new Subscription();
        subscription.setTenant(tenantDAO.find(1L));
        subscription.setUser(root);
        subscriptionDAO.save(subscription);
    }

    /**
     * The fields left null in the constructor play no part in the lookup, while the first, third
     * and fourth arguments are the values findByParam is queried with.
     */
    private SubscriptionHandle handle(String serviceInstanceUuid, SubscriptionHandle.State state, Date deactivatedAt) {
        SubscriptionHandle handle = new SubscriptionHandle(subscription, "sh-vm-1", serviceInstanceUuid, "VM", root,
                state, null, null, null);
        // Set after construction because the constructor takes no deactivation date; null marks a
        // handle that has not been deactivated.
        handle.setDeactivatedAt(deactivatedAt);
        return subscriptionHandleDAO.save(handle);
    }

    @Test
    public void withoutALiveHandleTheLatestDeactivatedOneIsTaken() {
        // All dates are relative to now, so their order holds whatever the clock shows.
        long now = System.currentTimeMillis();
        // Deactivated 3, 1 and 2 days ago and saved in that order, so the latest is neither the
        // first nor the last saved; the lookup has to compare dates, not follow insertion order.
        handle("sh-instance", SubscriptionHandle.State.TERMINATED, new Date(now - 3 * DAY));
        SubscriptionHandle latest = handle("sh-instance", SubscriptionHandle.State.TERMINATED, new Date(now - DAY));
        handle("sh-instance", SubscriptionHandle.State.TERMINATED, new Date(now - 2 * DAY));
        // A live handle of another instance, which must not be taken for sh-instance.
        handle("sh-other-instance", SubscriptionHandle.State.ACTIVE, null);
        subscriptionHandleDAO.flush();

        assertEquals(latest.getId(), subscriptionHandleDAO.findByParam("sh-vm-1", "sh-instance", "VM").getId());
        // No handle has the type Volume, so the lookup finds nothing and returns null.
        assertNull(subscriptionHandleDAO.findByParam("sh-vm-1", "sh-instance", "Volume"));
    }

    @Test
    public void aLiveHandleIsPreferred() {
        // Deactivated just now, later than any other date in this test, yet the live handle must
        // still win.
        handle("sh-instance", SubscriptionHandle.State.TERMINATED, new Date());
        SubscriptionHandle provisioning = handle("sh-instance", SubscriptionHandle.State.PROVISIONING, null);
        subscriptionHandleDAO.flush();

        // A null type still finds the handle by name and instance uuid.
        assertEquals(provisioning.getId(), subscriptionHandleDAO.findByParam("sh-vm-1", "sh-instance", null).getId());
    }
}
