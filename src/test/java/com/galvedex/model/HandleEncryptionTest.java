/*
 * Saves a tenant handle for tenant 1 in its own committed transaction. In a new session, it reads
 * the raw column with SQL to check that the plain value is absent. It then finds the row by
 * querying with the value encrypted under the same seed. The row is committed, so it stays in the
 * database after the test.
 */
package com.galvedex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galvedex.utils.CryptoUtils;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Handles are stored encrypted and found by the ciphertext of the plain handle, as
 * TenantHandleDAOImpl looks them up; the entity hands back the plain value.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
public class HandleEncryptionTest {

    @Autowired
    private SessionFactory sessionFactory;

    @Test
    public void handleIsFoundByItsCiphertext() {
        // Set before the save, so the stored ciphertext and the one built for the query use the
        // same seed.
        CryptoUtils.setKeyGenerationSeed("field-key");
        Session session = sessionFactory.openSession();
        session.beginTransaction();
        TenantHandle handle = new TenantHandle((Tenant) session.get(Tenant.class, 1L), "instance-1", null,
                TenantHandle.State.ACTIVE, null);
        handle.setHandle("account-42");
        session.save(handle);
        session.getTransaction().commit();
        session.close();

        session = sessionFactory.openSession();
        String stored = (String) session.createSQLQuery("select crypted_handle from tenant_handles where id = :id")
                .setParameter("id", handle.getId()).uniqueResult();
        // This shows only that the plain text is absent from the column, not how it was encrypted.
        assertFalse(stored.contains("account-42"));
        TenantHandle found = (TenantHandle) session.createQuery("from TenantHandle where cryptedHandle = :c")
                .setParameter("c", CryptoUtils.encrypt("account-42", "field-key")).uniqueResult();
        assertEquals(handle.getId(), found.getId());
        // On a freshly read entity, getHandle hands back the decrypted value.
        assertEquals("account-42", found.getHandle());
        session.close();
    }
}
