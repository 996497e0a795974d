/*
 * Builds two subscriptions of one tenant and bundle, three activation transactions and three
 * approval tasks, calls terminate on the first subscription only, then reloads every row and
 * checks it. The helpers save through the current Hibernate session, so they must run inside the
 * test's transaction. The flush and clear after terminate make the checks read what was persisted,
 * not the objects held in memory.
 */
package com.pelvaro.cpbm.core.workflow.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.galvedex.model.ProductBundle;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.SubscriptionActivationTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;
import com.pelvaro.cpbm.core.workflow.service.BusinessTransactionService;

import java.util.Date;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/**
 * Terminating a subscription (SubscriptionServiceImpl) ends its open activation transactions as
 * TERMINATED and terminates their pending tasks; ended transactions, completed tasks and other
 * subscriptions' transactions are left alone.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
@Transactional
public class BusinessTransactionTerminateTest {

    @Autowired
    private BusinessTransactionService businessTransactionService;

    @Autowired
    private SessionFactory sessionFactory;

    private Session session() {
        return sessionFactory.getCurrentSession();
    }

    /**
     * Needs a user with id 1 already in the database; every subscription made here starts in state
     * NEW.
     */
    private Subscription subscription(Tenant tenant, ProductBundle bundle) {
        Subscription subscription = new Subscription();
        subscription.setTenant(tenant);
        subscription.setUser((User) session().get(User.class, 1L));
        subscription.setProductBundle(bundle);
        subscription.setState(Subscription.State.NEW);
        session().save(subscription);
        return subscription;
    }

    /**
     * Always builds a NEW-to-ACTIVE activation transaction; the caller chooses its state string
     * and end date, where null leaves it open.
     */
    private BusinessTransaction transaction(Subscription subscription, String state, Date endDate) {
        BusinessTransaction transaction = new SubscriptionActivationTransaction(subscription, Subscription.State.NEW,
                Subscription.State.ACTIVE, false);
        transaction.setState(state);
        transaction.setStartDate(new Date());
        transaction.setEndDate(endDate);
        session().save(transaction);
        return transaction;
    }

    /**
     * Every task is named approval and saved in the state the caller gives.
     */
    private Task task(BusinessTransaction transaction, Task.State state) {
        Task task = new Task("approval", transaction, null);
        task.setState(state);
        session().save(task);
        return task;
    }

    /**
     * Looks the row up by the entity's runtime class, so each caller casts the result back to its
     * type.
     */
    private Object reload(Object entity, Long id) {
        return session().get(entity.getClass(), id);
    }

    @Test
    public void terminateEndsOnlyTheSubscriptionsOpenTransactionsAndPendingTasks() {
        Tenant tenant = new Tenant();
        tenant.setName("terminate-tenant");
        session().save(tenant);
        ProductBundle bundle = new ProductBundle();
        bundle.setName("terminate-bundle");
        bundle.setCode("terminate-bundle");
        session().save(bundle);
        Subscription subscription = subscription(tenant, bundle);
        Subscription other = subscription(tenant, bundle);
        BusinessTransaction open = transaction(subscription, "RUNNING", null);
        // Epoch zero, so the check below can show that terminate kept an ended transaction's date
        // as it was.
        Date ended = new Date(0);
        BusinessTransaction completed = transaction(subscription, "COMPLETED", ended);
        BusinessTransaction otherOpen = transaction(other, "RUNNING", null);
        Task pending = task(open, Task.State.PENDING);
        Task done = task(open, Task.State.SUCCESS);
        Task otherPending = task(otherOpen, Task.State.PENDING);

        businessTransactionService.terminate(subscription);
        // Flushing writes terminate's changes; clearing empties the session cache, so each get
        // reloads the row instead of returning the same instance.
        session().flush();
        session().clear();

        open = (BusinessTransaction) reload(open, open.getId());
        assertEquals("TERMINATED", open.getState());
        // Only checks that an end date is present, because terminate chooses that moment itself.
        assertNotNull(open.getEndDate());
        completed = (BusinessTransaction) reload(completed, completed.getId());
        assertEquals("COMPLETED", completed.getState());
        assertEquals(ended.getTime(), completed.getEndDate().getTime());
        assertEquals("RUNNING", ((BusinessTransaction) reload(otherOpen, otherOpen.getId())).getState());
        assertEquals(Task.State.TERMINATED, ((Task) reload(pending, pending.getId())).getState());
        assertEquals(Task.State.SUCCESS, ((Task) reload(done, done.getId())).getState());
        assertEquals(Task.State.PENDING, ((Task) reload(otherPending, otherPending.getId())).getState());
    }
}
