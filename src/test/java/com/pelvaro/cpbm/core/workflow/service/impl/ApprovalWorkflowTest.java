package com.pelvaro.cpbm.core.workflow.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galvedex.model.AccountType;
import com.galvedex.model.Tenant;
import com.galvedex.portal.Main;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.pelvaro.cpbm.core.workflow.model.Task;
import com.pelvaro.cpbm.core.workflow.model.TenantStateChangeTransaction;
import com.pelvaro.cpbm.core.workflow.service.TaskService;
import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.Locale;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A tenant state change under a workflow with an approval task for ROLE_FINANCE_CRUD, handed in as
 * a customization bundle hands its workflows: it waits for the task, which root completes.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
public class ApprovalWorkflowTest {

    @Autowired
    private ApplicationContext context;

    @Autowired
    private CustomizationResourceService customizationResourceService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private TaskService taskService;

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private PlatformTransactionManager transactionManager;

    private Tenant tenant;

    @Before
    public void approvalWorkflow() throws Exception {
        Main.initialize(context);
        // One workflow, "approval", holding a single approval task for ROLE_FINANCE_CRUD. On its
        // own it changes nothing until the map below routes a transaction type to it.
        customizationResourceService.setWorkflows(new ByteArrayInputStream(("<workflows><workflow name=\"approval\">"
                + "<task type=\"approval\" actorRole=\"ROLE_FINANCE_CRUD\"/></workflow></workflows>").getBytes()));
        // Routes tenantStateChange transactions to the approval workflow, so changeState below
        // waits for the task.
        customizationResourceService.setTransactionWorkflowMap(new ByteArrayInputStream(
                "<transactionWorkflowMap><transaction type=\"tenantStateChange\" workflow=\"approval\"/></transactionWorkflowMap>"
                        .getBytes()));
        // The tenant is committed in its own transaction because each service call and query below
        // runs in a separate transaction and must see it.
        tenant = inTransaction(status -> {
            Tenant created = new Tenant();
            // The uuid in the name gives each run's tenant its own name.
            created.setName("approval-" + created.getUuid());
            // Account type 2 must already exist in the database.
            created.setAccountType((AccountType) session().get(AccountType.class, 2L));
            created.setState(Tenant.State.ACTIVE);
            session().save(created);
            return created;
        });
    }

    /** Back to the shipped workflows; the tenant is soft-deleted, so that jobs run by other tests skip it. */
    @After
    public void shippedWorkflows() {
        customizationResourceService.setWorkflows(null);
        customizationResourceService.setTransactionWorkflowMap(null);
        // A bulk HQL update sets the removal time on the row directly, without loading the tenant.
        inTransaction(status -> session().createQuery("update Tenant set removed = :now where id = :id")
                .setParameter("now", new Date()).setParameter("id", tenant.getId()).executeUpdate());
    }

    private Session session() {
        return sessionFactory.getCurrentSession();
    }

    private <T> T inTransaction(TransactionCallback<T> callback) {
        return new TransactionTemplate(transactionManager).execute(callback);
    }

    private Tenant.State tenantState() {
        // Each read runs in a fresh transaction, so it sees what the workflow has committed by
        // then.
        return inTransaction(status -> tenantService.get(tenant.getUuid()).getState());
    }

    private TenantStateChangeTransaction transaction() {
        // Several transactions may exist for the tenant. Ordering by id descending with one result
        // picks the newest, and uniqueResult does not fail on more than one.
        return inTransaction(status -> (TenantStateChangeTransaction) session().createQuery(
                "from TenantStateChangeTransaction where discriminatorTenant.id = :id order by id desc")
                .setParameter("id", tenant.getId()).setMaxResults(1).uniqueResult());
    }

    @Test
    public void theChangeWaitsForItsTaskAndCompletesWhenRootCompletesIt() throws Exception {
        tenantService.changeState(tenant.getUuid(), "SUSPENDED", null, "approve me");
        // The change is held back while its task is pending: the tenant stays ACTIVE and the
        // transaction RUNNING.
        assertEquals(Tenant.State.ACTIVE, tenantState());
        assertEquals("RUNNING", transaction().getState());
        // get(0) assumes the workflow created exactly the one pending task. It fails if there is
        // none.
        String details = inTransaction(status -> taskService.getDetails(
                taskService.getPendingTasks(tenantService.get(tenant.getUuid()), null, null).get(0), Locale.US));
        assertTrue(details, details.contains(tenant.getName() + " from ACTIVE to SUSPENDED"));

        inTransaction(status -> {
            // Root completes the tenant's "approval" task through the overload that takes the
            // tenant rather than the task.
            taskService.completeTask(tenantService.get(tenant.getUuid()),
                    tenantService.getSystemUser(UserService.Handle.ROOT), "approval");
            return null;
        });

        // Only now, after the task is done, is the target state applied.
        assertEquals(Tenant.State.SUSPENDED, tenantState());
        assertEquals("COMPLETED", transaction().getState());
        assertNotNull(transaction().getEndDate());
    }

    @Test
    public void aFailedTaskEndsTheChangeUnapplied() throws Exception {
        tenantService.changeState(tenant.getUuid(), "TERMINATED", null, "reject me");

        // Ending the pending task with FAILURE must end the transaction without applying
        // TERMINATED.
        inTransaction(status -> taskService.completeTask(
                taskService.getPendingTasks(tenantService.get(tenant.getUuid()), null, null).get(0),
                Task.State.FAILURE, tenantService.getSystemUser(UserService.Handle.ROOT), "rejected"));

        assertEquals(Tenant.State.ACTIVE, tenantState());
        assertEquals("FAILURE", transaction().getState());
        assertNotNull(transaction().getEndDate());
    }
}
