package com.pelvaro.cpbm.core.workflow.model;

import static org.junit.Assert.assertEquals;

import com.galvedex.model.Tenant;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * A tenant's transaction is stored in the shared discriminator column, which the schema leaves
 * free of the other transaction types' foreign keys, and completing it applies the target state.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
public class BusinessTransactionTest {

    @Autowired
    private SessionFactory sessionFactory;

    @Test
    public void tenantStateChangeIsStoredAndCompleted() {
        // The transaction row is committed in a first session so that the second session below
        // reads it back from the database rather than from this session's cache.
        Session session = sessionFactory.openSession();
        session.beginTransaction();
        // Tenant 1 must already exist in the database the test context points at.
        Tenant tenant = (Tenant) session.get(Tenant.class, 1L);
        TenantStateChangeTransaction transaction = new TenantStateChangeTransaction(tenant, Tenant.State.ACTIVE,
                Tenant.State.SUSPENDED);
        session.save(transaction);
        session.getTransaction().commit();
        session.close();

        session = sessionFactory.openSession();
        session.beginTransaction();
        BusinessTransaction saved = (BusinessTransaction) session.get(BusinessTransaction.class, transaction.getId());
        // Loading through the base class and getting the subclass back shows the stored
        // discriminator picks the type.
        assertEquals(TenantStateChangeTransaction.class, saved.getClass());
        assertEquals(BusinessTransaction.Scope.TENANT, saved.getScope());
        saved.complete();
        assertEquals(Tenant.State.SUSPENDED, saved.getTenant().getState());
        // Rolling back undoes only the completion. The transaction row committed above is kept.
        session.getTransaction().rollback();
        session.close();
    }
}
