/*
 * A static UnboundID in-memory directory server is started in the first setUp on the host and port
 * of the configured directory URL and shut down after the class. It accepts the configured manager
 * credentials and stores {SSHA} passwords. Each setUp clears the server and re-adds only the base
 * entry, so countEntries of 1 means nothing else was written. Tests switch the two push settings
 * through ConfigurationService, call the channel, tenant and user LDAP DAOs in parent-before-child
 * order, and read the resulting entries straight from the server. The class is @Transactional, so
 * the saved user and the setting changes roll back, and the cached values of both settings are
 * dropped after each test.
 */
package com.galvedex.persistence.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.ChannelLdapDAO;
import com.galvedex.persistence.TenantLdapDAO;
import com.galvedex.persistence.UserLdapDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.Configuration.Names;
import com.galvedex.service.ConfigurationService;

import java.net.InetAddress;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;

import javax.annotation.Resource;

import org.apache.commons.codec.binary.Base64;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

import com.unboundid.ldap.listener.Base64PasswordEncoderOutputFormatter;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.SaltedMessageDigestInMemoryPasswordEncoder;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.SearchResultEntry;

/**
 * The LDAP DAOs of the start's context against an in-memory directory server set up as the seeded
 * directory server settings say.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
@Transactional
public class LdapDAOTest {

    /**
     * The two configuration names setPush writes, in the order of its parameters: index 0 gets the
     * enabled flag and index 1 the mode.
     */
    private static final String[] PUSH_SETTINGS = { "com.pelvaro.cpbm.portal.directory.service.enabled",
            "com.pelvaro.cpbm.directory.mode" };

    /**
     * Static because JUnit builds a new instance for each test, while the server has to keep its
     * port across them.
     */
    private static InMemoryDirectoryServer server;

    @Resource(name = "channelLdapDAO")
    private ChannelLdapDAO channelLdapDAO;

    @Resource(name = "tenantLdapDAO")
    private TenantLdapDAO tenantLdapDAO;

    @Resource(name = "userLdapDAO")
    private UserLdapDAO userLdapDAO;

    @Autowired
    private Configuration config;

    @Autowired
    private ConfigurationService configurationService;

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * The base DN from the configuration, under which every entry the tests expect is placed.
     */
    private String base;

    private Tenant tenant;

    private User user;

    @Before
    public void setUp() throws Exception {
        base = config.getValue(Names.com_pelvaro_cpbm_directory_server_base_dn);
        // The server starts only once; later tests reuse it and only clear its entries.
        if (server == null) {
            // Listening on the host and port of the configured URL means DAOs that connect to that
            // URL reach this server.
            URI url = URI.create(config.getValue(Names.com_pelvaro_cpbm_directory_server_url));
            InMemoryDirectoryServerConfig serverConfig = new InMemoryDirectoryServerConfig(base);
            // The configured manager DN and password are added as bind credentials, so the DAOs
            // can bind as the manager.
            serverConfig.addAdditionalBindCredentials(config.getValue(Names.com_pelvaro_cpbm_directory_server_manager_dn),
                    config.getValue(Names.com_pelvaro_cpbm_directory_server_manager_password));
            // The null argument is the StartTLS socket factory, so the listener offers plain LDAP
            // only.
            serverConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                    InetAddress.getByName(url.getHost()), url.getPort(), null));
            // {SSHA} of the user DAO: SHA-1 over the password and then the salt (the user's 32-character salt).
            serverConfig.setPasswordEncoders(new SaltedMessageDigestInMemoryPasswordEncoder("{SSHA}",
                    Base64PasswordEncoderOutputFormatter.getInstance(), MessageDigest.getInstance("SHA-1"), 32, true, true));
            server = new InMemoryDirectoryServer(serverConfig);
            server.startListening();
        }
        // Removes every entry, the base included, and then re-adds the base as a domain entry
        // whose dc is the value of the base DN's leading RDN, so each test starts from exactly one
        // entry.
        server.clear();
        server.add("dn: " + base, "objectClass: top", "objectClass: domain",
                "dc: " + new DN(base).getRDN().getAttributeValues()[0]);

        Session session = sessionFactory.getCurrentSession();
        // The seeded tenant 1, which gets a source channel from the seeded data.
        tenant = (Tenant) session.get(Tenant.class, 1L);
        // As the channel service names it on creation
        tenant.getSourceChannel().setNameInDirectoryServer(tenant.getSourceChannel().getName());
        // Saved and flushed so the user has an id, which the delete test builds its renamed user
        // name from.
        user = new User();
        user.setUserName("jdoe");
        user.setFirstName("John");
        user.setLastName("Doe");
        user.setEmail("jdoe@example.com");
        user.setTenant(tenant);
        session.save(user);
        session.flush();
    }

    @After
    public void forgetSettings() {
        // The updated setting rows roll back with the transaction, so their cached values are
        // dropped here as well.
        for (String name : PUSH_SETTINGS) {
            configurationService.clearConfigurationCacheByKey(false, name);
        }
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            // Closes any open connections while it stops listening.
            server.shutDown(true);
        }
    }

    private void setPush(String directoryServiceEnabled, String directoryMode) {
        // values[i] is written to the configuration row named PUSH_SETTINGS[i], looked up by that
        // name.
        String[] values = { directoryServiceEnabled, directoryMode };
        for (int i = 0; i < values.length; i++) {
            configurationService.update(configurationService.locateConfigurationByName(PUSH_SETTINGS[i]).getId(), values[i]);
        }
    }

    private String tenantDn() {
        // The tenant's entry is expected at ou=1 under the channel's ou=Default.
        return "ou=1,ou=Default," + base;
    }

    private String userDn() {
        return "uid=jdoe," + tenantDn();
    }

    @Test
    public void createNestsUserUnderTenantUnderChannel() throws Exception {
        setPush("true", "push");
        // Parents first: an LDAP add fails when the parent entry does not exist, so the channel
        // goes in before the tenant and the tenant before the user.
        channelLdapDAO.create(tenant.getSourceChannel());
        tenantLdapDAO.create(tenant);
        userLdapDAO.create(user);

        assertEquals(new HashSet<String>(Arrays.asList("top", "organizationalUnit")),
                new HashSet<String>(Arrays.asList(server.getEntry("ou=Default," + base).getObjectClassValues())));
        assertEquals("1", server.getEntry(tenantDn()).getAttributeValue("ou"));
        SearchResultEntry entry = server.getEntry(userDn());
        assertEquals("jdoe", entry.getAttributeValue("uid"));
        assertEquals("jdoe@example.com", entry.getAttributeValue("mail"));
        assertEquals("John", entry.getAttributeValue("givenName"));
        assertEquals("Doe", entry.getAttributeValue("sn"));
        // The user entry is expected to carry exactly three object classes.
        assertEquals(3, entry.getObjectClassValues().length);
    }

    @Test
    public void updateRewritesTenantClassesAndUserDetailsAndPassword() throws Exception {
        setPush("true", "push");
        channelLdapDAO.create(tenant.getSourceChannel());
        tenantLdapDAO.create(tenant);
        // Adds a third object class straight on the server, so the next assertion shows that
        // update rewrites the tenant's classes back to its own two.
        server.modify(tenantDn(), new Modification(ModificationType.ADD, "objectClass", "extensibleObject"));
        tenantLdapDAO.update(tenant);
        assertEquals(2, server.getEntry(tenantDn()).getObjectClassValues().length);

        userLdapDAO.create(user);
        user.setEmail("john.doe@example.com");
        // The clear password is set before update, which has to store it hashed.
        user.setClearPassword("first-secret");
        userLdapDAO.update(user);
        assertEquals("john.doe@example.com", server.getEntry(userDn()).getAttributeValue("mail"));
        assertPassword("first-secret");

        // changePassword has to replace the stored hash with one for the new password, salted
        // again with the user's salt.
        userLdapDAO.changePassword(user, "second-secret");
        assertPassword("second-secret");
    }

    /**
     * The stored hash ends in the user's salt, so the DAO hashed the password (the server would
     * have used a salt of its own for a clear one), and the user can bind with it.
     */
    private void assertPassword(String password) throws Exception {
        String stored = server.getEntry(userDn()).getAttributeValue("userPassword");
        // The value after the {SSHA} prefix is base64 of the digest followed by the salt.
        byte[] hash = Base64.decodeBase64(stored.substring("{SSHA}".length()));
        // SHA-1 yields 20 bytes, so everything after byte 20 is the salt, which must equal the
        // user's salt read as UTF-8.
        assertEquals(user.getSalt(), new String(hash, 20, hash.length - 20, "UTF-8"));
        LDAPConnection connection = server.getConnection();
        try {
            // Result code 0 is LDAP success, so the server accepted the password against the
            // stored hash.
            assertEquals(0, connection.bind(userDn(), password).getResultCode().intValue());
        } finally {
            connection.close();
        }
    }

    @Test
    public void deleteRemovesTheEntriesOfARemovedUserItsTenantAndChannel() throws Exception {
        setPush("true", "push");
        channelLdapDAO.create(tenant.getSourceChannel());
        tenantLdapDAO.create(tenant);
        userLdapDAO.create(user);

        // As the user service renames a removed user
        user.setUserName("_" + user.getId() + "_jdoe");
        // Delete must still find the entry at uid=jdoe after the rename.
        userLdapDAO.delete(user);
        assertNull(server.getEntry(userDn()));
        // Removing the user leaves its tenant's entry in place.
        assertNotNull(server.getEntry(tenantDn()));
        tenantLdapDAO.delete(tenant);
        assertNull(server.getEntry(tenantDn()));
        channelLdapDAO.delete(tenant.getSourceChannel());
        // Only the base entry is left once the channel is gone.
        assertEquals(1, server.countEntries());
    }

    @Test
    public void writesNothingUnlessTheDirectoryServiceIsOnInPushMode() throws Exception {
        // One pass with the service on but in pull mode and one with it off in push mode; in both,
        // none of the three creates may add an entry.
        for (String[] setting : new String[][] { { "true", "pull" }, { "false", "push" } }) {
            setPush(setting[0], setting[1]);
            channelLdapDAO.create(tenant.getSourceChannel());
            tenantLdapDAO.create(tenant);
            userLdapDAO.create(user);
            assertEquals(1, server.countEntries());
        }
    }
}
