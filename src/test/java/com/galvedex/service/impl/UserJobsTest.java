/*
 * Integration tests that drive user, privilege, audit log, alert preference, event, billing,
 * profile and catalog services through the Spring context loaded from applicationContext.xml.
 * Before each test, root is logged in and a fresh active tenant is saved in one transaction, with
 * an enabled owner and a disabled, locked user, and PrivilegeService grants are made for all
 * three. After each test the security context is cleared and the tenant is soft-deleted. The
 * inTransaction helper backs every direct database read or write. Most tests call the services
 * outside any transaction, and a test that logs in as the owner keeps that login until it ends.
 */
package com.galvedex.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvedex.internal.service.EmailService;
import com.galvedex.internal.service.EventService;
import com.galvedex.internal.service.PrivilegeService;
import com.galvedex.model.AccountType;
import com.galvedex.model.AuditLog;
import com.galvedex.model.Channel;
import com.galvedex.model.Event;
import com.galvedex.model.Invoice;
import com.galvedex.model.Profile;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.UserAlertPreferences;
import com.galvedex.model.UserHandle;
import com.galvedex.model.ProfileAuthority;
import com.galvedex.model.SecurityContextScope;
import com.galvedex.model.billing.SalesLedgerRecord;
import com.galvedex.persistence.hibernate.interceptor.AuditLogInterceptor;
import com.galvedex.portal.Main;
import com.galvedex.portal.base.security.PortalPermission;
import com.galvedex.service.AuditLogService;
import com.galvedex.service.ChannelService;
import com.galvedex.service.ConfigurationService;
import com.galvedex.service.CurrencyValueService;
import com.galvedex.service.JobManagementService;
import com.galvedex.service.ProductBundleService;
import com.galvedex.service.ProductService;
import com.galvedex.service.ProfileService;
import com.galvedex.service.PromotionService;
import com.galvedex.service.SequenceService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserAlertPreferencesService;
import com.galvedex.service.UserService;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.billing.BillingService;
import com.galvedex.service.exceptions.NoSuchChannelException;
import com.galvedex.service.exceptions.NoSuchUserException;
import com.pelvaro.cpbm.access.proxy.CustomProxy;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.security.acls.domain.ObjectIdentityImpl;
import org.springframework.security.acls.domain.PrincipalSid;
import org.springframework.security.acls.model.AccessControlEntry;
import org.springframework.security.acls.model.Acl;
import org.springframework.security.acls.model.MutableAclService;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The user jobs of a customer tenant, run by its owner and by root through the start's context,
 * on the ACL grants that PrivilegeService makes from the seeded role permissions.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
public class UserJobsTest {

    @Autowired
    private ApplicationContext context;

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private PlatformTransactionManager transactionManager;

    @Autowired
    private UserService userService;

    @Autowired
    private PrivilegeService privilegeService;

    @Autowired
    private UserAlertPreferencesService userAlertPreferencesService;

    @Autowired
    private BillingService billingService;

    @Autowired
    private BillingAdminService billingAdminService;

    /**
     * Saved anew before every test; JUnit 4 creates a fresh instance per test, so this field and
     * the two users never leak between tests.
     */
    private Tenant tenant;

    /**
     * Enabled user with profile 5, also set as the tenant's owner.
     */
    private User owner;

    /**
     * User with profile 6, saved disabled and therefore also locked.
     */
    private User user;

    /**
     * Runs work in a new TransactionTemplate on the session bound to that transaction and returns
     * its result after commit; a runtime exception thrown by work rolls the whole unit back.
     */
    private <T> T inTransaction(Function<Session, T> work) {
        return new TransactionTemplate(transactionManager).execute(status -> work.apply(sessionFactory.getCurrentSession()));
    }

    /**
     * Reads the stored user in its own transaction and installs a token with null credentials and
     * that user's authorities, replacing whatever authentication was set before.
     */
    private void login(String username) {
        SecurityContextHolder.getContext().setAuthentication(inTransaction(session -> {
            User admin = userService.getUserByParam("username", username, false);
            return new UsernamePasswordAuthenticationToken(admin.getUsername(), null, admin.getAuthorities());
        }));
    }

    /**
     * Must run inside inTransaction after the tenant field is set; the uuid suffix keeps names
     * unique across runs, and locked always mirrors the opposite of enabled.
     */
    private User user(Session session, String name, long profileId, boolean enabled) {
        User created = new User();
        created.setUserName(name + "-" + created.getUuid());
        created.setEmail(name + "@example.com");
        created.setTenant(tenant);
        created.setProfile((Profile) session.get(Profile.class, profileId));
        created.setEmailVerified(true);
        created.setEnabled(enabled);
        created.setLocked(!enabled);
        session.save(created);
        return created;
    }

    /** An active tenant with its owner (enabled) and a disabled user, granted as creation grants them. */
    @Before
    public void tenantWithOwnerAndUser() throws Exception {
        Main.initialize(context);
        // Root is logged in first so the saves and privilege grants below run with root's
        // authorities.
        login("root");
        inTransaction(session -> {
            tenant = new Tenant();
            tenant.setName("users-" + tenant.getUuid());
            tenant.setAccountType((AccountType) session.get(AccountType.class, 2L));
            tenant.setState(Tenant.State.ACTIVE);
            session.save(tenant);
            owner = user(session, "owner", 5L, true);
            // The tenant is already persistent, so the owner set here is written when the
            // transaction commits.
            tenant.setOwner(owner);
            user = user(session, "user", 6L, false);
            // The grants share the saves' transaction, so a failing grant rolls back the tenant
            // and both users together.
            privilegeService.newTenant(tenant);
            privilegeService.newUser(owner);
            privilegeService.newUser(user);
            return null;
        });
    }

    /** Soft-deletes the tenant, so that jobs run over all tenants by other tests skip it. */
    @After
    public void removeTenant() {
        // Cleared before the update so the next test never starts with this test's login; the bulk
        // HQL update only stamps the removed date and leaves the rows in place.
        SecurityContextHolder.clearContext();
        inTransaction(session -> session.createQuery("update Tenant set removed = :now where id = :id")
                .setParameter("now", new Date()).setParameter("id", tenant.getId()).executeUpdate());
    }

    /**
     * Rereads the user in a fresh transaction so assertions see committed state rather than the
     * fixture object held in memory.
     */
    private User stored() {
        return inTransaction(session -> (User) session.get(User.class, user.getId()));
    }

    @Test
    public void theOwnerAndRootUpdateDisableAndEnableAUserOfTheTenant() {
        // Each pass ends with the user disabled, so root's enable in the second pass has a real
        // change to make, as the owner's did in the first.
        for (String admin : new String[] { owner.getUsername(), "root" }) {
            login(admin);
            // The caller's own name is passed as last name, so the assertion below shows whose
            // update was stored in this pass.
            userService.updateUser(user.getUuid(), "Jane", admin, "UTC", "en_US", "555");
            assertEquals(admin, stored().getLastName());
            userService.enable(userService.get(user.getUuid()));
            assertTrue(stored().isEnabled());
            userService.disableAndSendDeactivationMail(userService.get(user.getUuid()));
            assertFalse(stored().isEnabled());
            // Disabling also locks the user, matching how the fixture stores a disabled user.
            assertTrue(stored().isLocked());
        }
    }

    @Test
    public void aHandleAddedToAUserIsStored() {
        // The handle starts in PROVISIONING for instance "instance-1"; the lookup below finds it
        // by user uuid and that instance.
        userService.updateUserHandles(user.getUuid(),
                new UserHandle(user, "instance-1", "handle-1", null, UserHandle.State.PROVISIONING), null);

        assertEquals("handle-1", userService.getLatestUserHandle(user.getUuid(), "instance-1").getHandle());
    }

    @Test
    public void usersAreListedByState() {
        String tenantId = tenant.getId().toString();
        // Zero paging arguments with the tenant id as a string; each call filters the tenant's
        // users by one state name.
        List<User> active = userService.list(0, 0, null, null, false, "ACTIVE", tenantId, null);
        List<User> locked = userService.list(0, 0, null, null, false, "LOCKED", tenantId, null);

        assertEquals(owner.getUuid(), active.get(0).getUuid());
        assertEquals(user.getUuid(), locked.get(0).getUuid());
        // Together with the first-element checks, a total of two means the owner is only in ACTIVE
        // and the user only in LOCKED.
        assertEquals(2, active.size() + locked.size());
    }

    @Test
    public void anOperationsUserCreatedInTheSystemTenantMayManageItsUsers() throws Exception {
        // The system tenant is never soft-deleted by the @After method, so the operator created in
        // it is disabled in the finally block instead.
        Tenant system = context.getBean(TenantService.class).getSystemTenant();
        User operator = new User();
        operator.setUserName("ops-" + operator.getUuid().substring(0, 8));
        operator.setEmail(operator.getUsername() + "@example.com");
        operator.setProfile(inTransaction(session -> (Profile) session.get(Profile.class, 3L)));
        userService.createUserInTenant(operator, system);
        try {
            // The ACL is read inside a transaction and looked up by the system tenant's object
            // identity.
            Acl acl = inTransaction(session -> context.getBean(MutableAclService.class).readAclById(
                    new ObjectIdentityImpl(system)));
            boolean granted = false;
            for (AccessControlEntry entry : acl.getEntries()) {
                // The entry must match both the operator's principal and exactly the USERMGMT
                // mask, so an entry with a combined mask would not count.
                granted |= entry.getSid().equals(new PrincipalSid(operator.getUsername()))
                        && entry.getPermission().getMask() == PortalPermission.USERMGMT.getMask();
            }
            assertTrue("no USERMGMT entry for the operator on the system tenant", granted);
        } finally {
            inTransaction(session -> session.createQuery("update User set enabled = false where id = :id")
                    .setParameter("id", operator.getId()).executeUpdate());
        }
    }

    private AuditLog auditLog(Session session, User by, AuditLogInterceptor.Action action, Date at) {
        AuditLog log = new AuditLog();
        log.setUser(by);
        log.setAction(action.name());
        log.setCreationDate(at);
        session.save(log);
        return log;
    }

    @Test
    public void theLatestLoginAuditLogHoldsOnlyTheUsersOwnLoginAtThatTime() {
        // Truncates to whole seconds, for example 1700000000123 ms becomes 1700000000000, so all
        // three rows carry the same time with no milliseconds a column could drop.
        Date at = new Date(System.currentTimeMillis() / 1000 * 1000);
        AuditLog login = inTransaction(session -> {
            auditLog(session, owner, AuditLogInterceptor.Action.Login, at);
            auditLog(session, user, AuditLogInterceptor.Action.Update, at);
            return auditLog(session, user, AuditLogInterceptor.Action.Login, at);
        });

        // The owner's login and the user's update share the timestamp, so a single result shows
        // the lookup filters by both user and Login action.
        List<AuditLog> latest = context.getBean(AuditLogService.class).getLatestLoginAuditLog(user.getId());

        assertEquals(1, latest.size());
        assertEquals(login.getId(), latest.get(0).getId());
    }

    @Test
    public void anAlertAddressIsCreatedVerifiedAndThenFoundByBothChecks() {
        UserAlertPreferences.AlertType email = UserAlertPreferences.AlertType.EMAIL;
        // A new address starts unverified, so the plain check finds it while the verified check
        // does not.
        UserAlertPreferences address = userAlertPreferencesService.createUserAlertPreference(user, "alerts@example.com", email);
        assertTrue(userAlertPreferencesService.checkUserAlertPrefsExists(email, user, "alerts@example.com"));
        assertFalse(userAlertPreferencesService.checkVerifiedUserAlertPrefsExists(email, user, "alerts@example.com"));

        // Marking it verified and saving through the service is what makes the verified check
        // below succeed.
        address.setEmailVerified(true);
        userAlertPreferencesService.save(address);

        assertTrue(userAlertPreferencesService.checkVerifiedUserAlertPrefsExists(email, user, "alerts@example.com"));
    }

    @Test
    public void rootListsACustomerTenantsInvoicesAndReversesOneOfItsCredits() {
        // in one session, as a request to the portal holds one
        Set<Invoice> invoices = inTransaction(session -> {
            Tenant customer = (Tenant) session.get(Tenant.class, tenant.getId());
            // Both the tenant and its owner are initialized for billing before any credit is added
            // to the tenant.
            billingAdminService.initialize(customer);
            billingAdminService.initialize(customer.getOwner());
            SalesLedgerRecord credit = billingService.addPaymentOrCredit(customer, BigDecimal.TEN,
                    SalesLedgerRecord.Type.SERVICE_CREDIT, "goodwill", null);
            // The credit is fetched again by uuid before it is cancelled, in the same session that
            // created it.
            billingAdminService.cancelCredit(customer, billingService.getSalesLedgerRecord(credit.getUuid()), null);
            return billingService.getInvoices(customer, "current", Collections.<String, String>emptyMap());
        });

        // The only current invoice is a debit note, the one the cancelled credit leaves behind.
        assertEquals(1, invoices.size());
        assertEquals(Invoice.Type.DebitNote, invoices.iterator().next().getType());
    }

    /** The user jobs that brought no transaction, called by a caller that holds none. */
    @Test
    public void theUserJobsRunWithoutACallersTransaction() throws Exception {
        String tenantId = tenant.getId().toString();
        // Both fixture users are listed, while the count call below with these filters counts one
        // of them.
        assertEquals(2, userService.listUsers(0, 0, null, "username", true, tenantId).size());
        assertEquals(1, userService.count(null, false, tenantId, null));
        assertEquals(0, userService.count(true, "no-such-instance"));
        // The fixture user was saved in a transaction that has already ended.
        assertFalse(userService.isInCurrentSession(user));
        // The user's profile lacks ROLE_ACCOUNT_ADMIN, while the owner's profile has it, as the
        // assertion below shows.
        assertFalse(userService.hasAnyAuthority(userService.get(user.getUuid()), "ROLE_ACCOUNT_ADMIN"));
        User read = userService.get(owner.getUuid());
        String storedName = read.getProfile().getName();
        // The in-memory rename is discarded by refresh, which reloads the stored name.
        read.getProfile().setName("Changed");
        context.getBean(ProfileService.class).refresh(read.getProfile());
        assertEquals(storedName, read.getProfile().getName());
        assertTrue(userService.hasAuthority(read, "ROLE_ACCOUNT_ADMIN"));

        assertTrue(userService.updateUserPassword("new-secret", user.getUsername()));
        assertTrue(stored().authenticate("new-secret"));
        // stored with a work factor, not as one fast salted SHA-256
        assertTrue(new BCryptPasswordEncoder().matches("new-secret", inTransaction(session -> (String) session
                .createSQLQuery("select password from users where username = :name")
                .setParameter("name", user.getUsername()).uniqueResult())));
        // A blank password is rejected and leaves the previous one working, as the next assertion
        // shows.
        assertFalse(userService.updateUserPassword(" ", user.getUsername()));
        assertTrue(stored().authenticate("new-secret"));
        try {
            userService.get("no-such-uuid");
            fail("an unknown uuid was found");
        } catch (NoSuchUserException expected) {
        }
        // with directory push on the user is found by uuid (root's entry is never changed)
        ConfigurationService settings = context.getBean(ConfigurationService.class);
        // Both settings are switched on together and set back to false and pull in the finally
        // block, so the other tests run with those values.
        String[] push = { "com.pelvaro.cpbm.portal.directory.service.enabled", "com.pelvaro.cpbm.directory.mode" };
        settings.update(settings.locateConfigurationByName(push[0]).getId(), "true");
        settings.update(settings.locateConfigurationByName(push[1]).getId(), "push");
        try {
            assertTrue(userService.updateUserPassword("root-secret", userService.getUserByParam("username", "root",
                    false).getUuid()));
        } finally {
            settings.update(settings.locateConfigurationByName(push[0]).getId(), "false");
            settings.update(settings.locateConfigurationByName(push[1]).getId(), "pull");
        }

        // The new address becomes primary, and the stored user's email then follows it.
        UserAlertPreferences address = userAlertPreferencesService.createUserAlertPreference(user,
                "second@example.com", UserAlertPreferences.AlertType.EMAIL);
        userService.setPrimaryEmailAddress(userService.get(user.getUuid()), address);
        assertEquals("second@example.com", stored().getEmail());
    }

    /** The read-only jobs of events, logs, mails and the catalog, called by a caller that holds no transaction. */
    @Test
    public void theReadOnlyJobsRunWithoutACallersTransaction() throws Exception {
        EventService events = context.getBean(EventService.class);
        // The tenant uuid is stored as the event's message argument, which the query below filters
        // on.
        Event event = events.createEvent(new Event(new Date(), "event.test", tenant.getUuid(), tenant,
                Event.Source.PORTAL, Event.Scope.ACCOUNT, Event.Category.ACCOUNT, Event.Severity.INFORMATION, true),
                false);
        // With every filter null and a limit of 10, only this event is found, because the tenant
        // was created for this test.
        assertEquals(1, events.listEventsForTenantAndItsUsers(tenant, null, null, null, null, null, null, null, null,
                null, 10).getEvents().size());
        assertEquals(event.getId(), events.locateEventById(event.getId().toString()).getId());
        assertEquals(1, events.queryEvent("from Event where messageArguments = :a",
                Collections.<String, Object>singletonMap("a", tenant.getUuid()), null).size());
        // Logged in as the owner, the tenant's event also appears among the caller's own events.
        login(owner.getUsername());
        assertEquals(1, events.listMyEvents(null, null, null, null, null, null, null, null, null, 10).getEvents().size());

        AuditLogService auditLogs = context.getBean(AuditLogService.class);
        // The user has never logged in, so both the count and the latest login list are empty.
        assertEquals(0, auditLogs.getLoginCount(user.getId()));
        assertTrue(auditLogs.getLatestLoginAuditLog(user.getId()).isEmpty());
        assertFalse(context.getBean(SequenceService.class).findAll(1, 10).isEmpty());
        assertNotNull(context.getBean(JobManagementService.class).getJobStatus(1, 10));
        EmailService emails = context.getBean(EmailService.class);
        assertNotNull(emails.locateAllSentEmail());
        assertTrue(emails.locateSentEmailBySubject("no such subject").isEmpty());
        assertTrue(emails.locateSentEmailByToEmailAddress("nobody@example.com").isEmpty());

        ChannelService channels = context.getBean(ChannelService.class);
        Channel channel = channels.getDefaultServiceProviderChannel();
        assertNotNull(channels.getFutureRevision(channel));
        assertTrue(channels.getChannelSettings(channel, "no-such-instance").isEmpty());
        // For an unknown instance one settings lookup gives an empty map and the other gives null.
        assertNull(channels.getChannelSettingsList(channel, "no-such-instance"));
        assertNull(channels.getChannelHandleByServiceInstanceUuid(channel.getUuid(), "no-such-instance"));
        try {
            channels.locateChannelInDirectoryService("no such channel");
            fail("an unknown channel was found");
        } catch (NoSuchChannelException expected) {
        }
        ProductService products = context.getBean(ProductService.class);
        assertFalse(products.getAllCategories().isEmpty());
        assertEquals(Long.valueOf(1), products.getCategory(1L).getId());
        // null while no product is priced in the channel (the filter is shown by ConnectorBundleTest)
        products.getCurrentUtilityChargesMap(channel, context.getBean(CurrencyValueService.class)
                .locateBYCurrencyCode("USD"), null, null);
        ProductBundleService bundles = context.getBean(ProductBundleService.class);
        assertNotNull(bundles.getProductBundleChargeRevisionsHistory(null, null, null));
        assertTrue(bundles.getEntitlementsHistoryDates(null).isEmpty());
        // Empty lists and a null third argument exercise the removal path with nothing to remove.
        bundles.removeProvisioningConstraints(new ArrayList<com.galvedex.model.ProvisioningConstraint>(),
                new ArrayList<String>(), null);
        assertNull(context.getBean(PromotionService.class).findTenantPromotionForTrialTenant(tenant));
    }

    @Test
    public void aProfileIsSavedWithOneAuthorityTakenAwayAndOneAdded() {
        ProfileService profiles = context.getBean(ProfileService.class);
        Profile profile = new Profile();
        profile.setName("profile-" + tenant.getUuid());
        profile.setScope(SecurityContextScope.Scope.TENANT_ADMIN);
        profile = profiles.createProfile(profile);
        // The first save gives the profile ROLE_USER and ROLE_ACCOUNT_ADMIN.
        profiles.save(profile, new String[] { "ROLE_USER", "ROLE_ACCOUNT_ADMIN" });

        // The profile is reread before the second save, which drops ROLE_ACCOUNT_ADMIN and adds
        // ROLE_ACCOUNT_BILLING_ADMIN.
        profiles.save(profiles.getProfile(profile.getId()), new String[] { "ROLE_USER", "ROLE_ACCOUNT_BILLING_ADMIN" });

        List<String> names = new ArrayList<String>();
        for (ProfileAuthority authority : profiles.getProfile(profile.getId()).getAuthorityList()) {
            names.add(authority.getAuthorityScope().getAuthority());
        }
        // The authority list's order is not relied on, so the names are sorted before comparing.
        Collections.sort(names);
        assertEquals(java.util.Arrays.asList("ROLE_ACCOUNT_BILLING_ADMIN", "ROLE_USER"), names);
    }

    /** A customized access interface's custom field accessors. */
    public interface Custom {
        void setCfTier(Object tier);

        String getCfTier();
    }

    @Test
    public void aCustomFieldSetThroughTheProxyIsStoredByUpdate() throws Throwable {
        User read = userService.get(owner.getUuid());
        // The handler is invoked directly with Custom's setter, so the custom field is set on the
        // wrapped user, which update then saves.
        Object proxy = CustomProxy.newInstance(read);
        Proxy.getInvocationHandler(proxy).invoke(proxy, Custom.class.getMethod("setCfTier", Object.class),
                new Object[] { "gold" });
        userService.update(read);

        // A new proxy over a freshly read user shows the value came back from storage, not from
        // the object changed above.
        proxy = CustomProxy.newInstance(userService.get(owner.getUuid()));
        assertEquals("gold", Proxy.getInvocationHandler(proxy).invoke(proxy, Custom.class.getMethod("getCfTier"), null));
    }
}
