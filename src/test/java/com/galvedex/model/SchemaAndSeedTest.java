/*
 * Opens a session around each test and reads the seed data back. This covers the system tenant
 * with its owner, users, channel and currency; a configuration row for every Configuration.Names
 * constant; the named profiles and their authorities; and the terms and conditions through the
 * connector configuration manager. unique() runs HQL with one parameter v, and Hibernate's
 * uniqueResult gives null on no match and throws if more than one row matches.
 */
package com.galvedex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galvedex.portal.config.Configuration.Names;
import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The start's context on an empty database (CI drops it first): Hibernate builds the schema from
 * the mappings and the seed rows read back through the session factory; the shipped terms and
 * conditions are read at start.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
public class SchemaAndSeedTest {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private ConnectorConfigurationManager connectorConfigurationManager;

    private Session session;

    @Before
    public void open() {
        // The session is opened directly rather than bound to a Spring transaction, so each test
        // reads committed seed data.
        session = sessionFactory.openSession();
    }

    @After
    public void close() {
        session.close();
    }

    private Object unique(String hql, String value) {
        return session.createQuery(hql).setParameter("v", value).uniqueResult();
    }

    @Test
    public void systemTenantIsOwnedByRootAndHoldsThePortalUser() {
        Tenant system = (Tenant) session.get(Tenant.class, 1L);
        assertEquals(Tenant.State.ACTIVE, system.getState());
        assertEquals("root", system.getOwner().getUsername());
        assertEquals("root", system.getOwner().getProfile().getName());
        // The portal user is found by name, not id, and must belong to the system tenant.
        User portal = (User) unique("from User where username = :v", "portal");
        assertEquals(system, portal.getTenant());
        assertEquals("Default", system.getSourceChannel().getName());
        assertEquals("USD", system.getCurrency().getCurrencyCode());
    }

    @Test
    public void everySettingHasARow() {
        for (Names name : Names.values()) {
            com.galvedex.model.Configuration row = (com.galvedex.model.Configuration) unique(
                    "from Configuration where name = :v", name.name().replace('_', '.'));
            assertNotNull(name.name(), row);
            assertNotNull(name.name(), row.getValue());
        }
        // This setting's value names a Sequence row, which must also be seeded.
        String sequence = ((com.galvedex.model.Configuration) unique("from Configuration where name = :v",
                "com.pelvaro.cpbm.portal.billing.invoiceHandle.sequence")).getValue();
        assertNotNull(unique("from Sequence where name = :v", sequence));
    }

    @Test
    public void namedProfilesCarryTheirAuthorities() {
        Profile billing = (Profile) unique("from Profile where name = :v", "Billing Admin");
        // Billing Admin is seeded with exactly three authorities.
        assertEquals(3, billing.getAuthorityList().size());
        assertNotNull(unique("from Profile where name = :v", "Ops Admin"));
        for (SecurityContextScope.Scope scope : new SecurityContextScope.Scope[] {
                SecurityContextScope.Scope.TENANT_ADMIN, SecurityContextScope.Scope.TENANT }) {
            // Both tenant scopes must have exactly one default profile, so the default for each is
            // unambiguous.
            assertEquals(1, session.createQuery("from Profile where scope = :s and defaultProfile = true")
                    .setParameter("s", scope).list().size());
        }
    }

    @Test
    public void theTermsAndConditionsAreReadAtStart() {
        // Only the opening words are checked, so later edits to the text keep this passing.
        assertTrue(connectorConfigurationManager.getTermsAndConditions().startsWith("Use of the portal"));
    }
}
