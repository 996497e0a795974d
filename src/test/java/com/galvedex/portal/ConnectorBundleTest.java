/*
 * Integration tests, run by Spring's JUnit runner against the full application context, that drive
 * the connector bundles through registration, instances, tenant and user handles, subscriptions,
 * usage mediation, payment runs, pre-authorization and fraud checks. Each test starts logged in as
 * the portal user through Main and ends with the security context cleared. Helpers write their
 * setup through inTransaction, where each call commits on its own, and read results back through
 * list, which opens a fresh Hibernate session so assertions see committed rows rather than cached
 * entities. Static switches on the gateway and fraud classes are shared across tests, so tests
 * that flip them set them back in finally blocks.
 */
package com.galvedex.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvedex.internal.service.ConnectorRegisterService;
import com.galvedex.internal.service.CreditCardFraudControlService;
import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.internal.service.UsageService;
import com.galvedex.model.AccountType;
import com.galvedex.model.Channel;
import com.galvedex.model.CreditCard;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.Event;
import com.galvedex.model.Invoice;
import com.galvedex.model.JobStatus;
import com.galvedex.model.Product;
import com.galvedex.model.ProductBundle;
import com.galvedex.model.ProductCharge;
import com.galvedex.model.ProductRevision;
import com.galvedex.model.Profile;
import com.galvedex.model.ProvisioningConstraint;
import com.galvedex.model.RateCardCharge;
import com.galvedex.model.Service;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceUsageType;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantExtraInformation;
import com.galvedex.model.TenantHandle;
import com.galvedex.model.User;
import com.galvedex.model.UserHandle;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.PaymentTransaction;
import com.galvedex.model.billing.SalesLedgerDebitRecord;
import com.galvedex.model.billing.SalesLedgerRecord;
import com.galvedex.service.AuditLogService;
import com.galvedex.service.ChannelService;
import com.galvedex.service.ProductBundleService;
import com.galvedex.service.ProductService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.billing.BillingService;
import com.galvedex.service.exceptions.CloudServiceException;
import com.galvedex.service.exceptions.CreditCardFraudCheckException;
import com.galvedex.standin.cloud.CloudStandIn;
import com.galvedex.standin.fraud.FraudControlStandIn;
import com.galvedex.standin.payment.PaymentGatewayStandIn;
import com.galvedex.usage.model.UserDailyUsage;
import com.pelvaro.cpbm.core.workflow.service.TaskService;
import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceResponse;
import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.pelvaro.cpbm.platform.model.UsageData;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;
import com.pelvaro.cpbm.platform.spi.Connector;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.DateUtils;
import org.codehaus.jettison.json.JSONArray;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The connector jobs through the stand-in bundles that the start's framework bootstrapped from
 * target/bundles, as the portal user.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
public class ConnectorBundleTest {

    /**
     * Handed to Main to initialize, to log in and to run batch jobs by bean name.
     */
    @Autowired
    private ApplicationContext context;

    /**
     * Used in two ways: getCurrentSession inside inTransaction callbacks, and openSession in list
     * for reads outside any transaction.
     */
    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Backs every TransactionTemplate that inTransaction builds.
     */
    @Autowired
    private PlatformTransactionManager transactionManager;

    @Autowired
    private ConnectorManagementService connectorManagementService;

    @Autowired
    private ConnectorConfigurationManager connectorConfigurationManager;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private BillingService billingService;

    @Autowired
    private BillingAdminService billingAdminService;

    @Autowired
    private SubscriptionService subscriptionService;

    @Autowired
    private ConnectorRegisterService connectorRegisterService;

    @Autowired
    private UserService userService;

    @Autowired
    private TaskService taskService;

    @Autowired
    private ProductService productService;

    @Autowired
    private ChannelService channelService;

    @Autowired
    private AuditLogService auditLogService;

    @Autowired
    private ProductBundleService productBundleService;

    @Autowired
    private UsageService usageService;


    /**
     * One test swaps in its own workflow definitions through this service and sets them back to
     * null in a finally block, so later tests run without them.
     */
    @Autowired
    private CustomizationResourceService customizationResourceService;

    /**
     * Runs before every test, so each one starts from an initialized context with the portal user
     * authenticated.
     */
    @Before
    public void login() throws Exception {
        // Initialization comes before the login, which runs against the context it prepares.
        Main.initialize(context);
        Main.loginAsPortal(context);
    }

    @After
    public void logout() {
        // Clears whatever authentication the test left, including the one a test substitutes for
        // the portal user, so it cannot carry into the next test on the same thread.
        SecurityContextHolder.clearContext();
    }

    /**
     * Each call is its own transaction: it commits when the callback returns and rolls back when
     * the callback throws a RuntimeException or an Error, such as a failed assertion. Checked
     * exceptions cannot leave the lambda, so the callbacks wrap them in IllegalStateException.
     * Entities returned from here are detached once the commit is done.
     */
    private <T> T inTransaction(TransactionCallback<T> callback) {
        return new TransactionTemplate(transactionManager).execute(callback);
    }

    private Service service(String name) {
        // Takes the first service of that name; a name with no registered service makes get(0)
        // throw IndexOutOfBoundsException.
        return connectorManagementService.getServiceByServiceName(name).get(0);
    }

    /** The service's instance: the one there is of a singleton, else a new one. */
    private String instance(final String serviceName) {
        // The lookup and any creation run in one transaction, so a failed add leaves no instance
        // row behind.
        return inTransaction(status -> {
            Service service = service(serviceName);
            List<ServiceInstance> instances = connectorConfigurationManager.getServiceInstances(service.getUuid());
            // Reuse happens only for a singleton service that already has an instance; any other
            // service gets a new instance on every call.
            if (service.getSingleton() && !instances.isEmpty()) {
                return instances.get(0).getUuid();
            }
            ServiceInstance instance = new ServiceInstance();
            instance.setName(serviceName + " instance");
            instance.setService(service);
            ServiceResponse response = new ServiceResponse();
            try {
                // Failures come back through the response's status as well as through exceptions,
                // hence the status assertion after the call.
                connectorManagementService.addInstance(instance, response, null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Asserted inside the transaction, so a failed status rolls the new instance back
            // instead of committing it.
            assertEquals(ServiceResponse.Status.SUCCESS, response.getStatus());
            return instance.getUuid();
        });
    }

    /** Renames the instance through updateInstance, which initializes its connector anew. */
    private void rename(final String uuid) {
        // Created outside the callback so its status can be checked after the commit.
        ServiceResponse response = new ServiceResponse();
        inTransaction(status -> {
            // The instance is read inside the transaction so the changed name is written when it
            // commits.
            ServiceInstance instance = connectorManagementService.getInstance(uuid);
            instance.setName("renamed");
            try {
                connectorManagementService.updateInstance(instance, response, null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return null;
        });
        // Checked only after the commit, so a failure during the commit itself also surfaces here
        // through inTransaction.
        assertEquals(ServiceResponse.Status.SUCCESS, response.getStatus());
    }

    private CloudStandIn.Instance cloud(String uuid) {
        // The connector object the instance is running, cast to the cloud bundle's class; an
        // instance of any other service makes the cast throw ClassCastException.
        return (CloudStandIn.Instance) connectorManagementService.getServiceInstance(uuid);
    }

    /** A new enabled user of the tenant with the Tenant Admin profile, which holds the cloud's role. */
    private User user(final Tenant tenant) {
        return inTransaction(status -> {
            User user = new User();
            // The name takes the first eight characters of the user's uuid; a uuid beginning
            // 1a2b3c4d gives cb-1a2b3c4d and the address cb-1a2b3c4d@localhost.
            user.setUserName("cb-" + user.getUuid().substring(0, 8));
            user.setEmail(user.getUsername() + "@localhost");
            // The tenant is read again in this session, so the new user refers to a managed tenant
            // and not to the detached object passed in.
            user.setTenant(tenantService.get(tenant.getUuid()));
            user.setProfile((Profile) sessionFactory.getCurrentSession().get(Profile.class, 5L));
            user.setEnabled(true);
            sessionFactory.getCurrentSession().save(user);
            return user;
        });
    }

    /** The user's stored ACTIVE handles. */
    private List<UserHandle> activeHandles(User user) {
        // Reads through a fresh session, then filters in memory, so handles in any state other
        // than ACTIVE are dropped from the count.
        List<UserHandle> handles = list("from UserHandle where user.id = :v", user.getId());
        handles.removeIf(handle -> handle.getState() != UserHandle.State.ACTIVE);
        return handles;
    }

    /** An active retail tenant of the default channel with its owner, its billing initialized. */
    private Tenant tenant() {
        // Uses channel id 1.
        return tenant(1L);
    }

    private Tenant tenant(final Long channelId) {
        // The tenant and its owner are committed in a first transaction, and billing is
        // initialized only after that, on a tenant read anew in a second one.
        final Tenant tenant = inTransaction(status -> {
            Session session = sessionFactory.getCurrentSession();
            Tenant created = new Tenant();
            // The full uuid in the name keeps tenants from different runs apart.
            created.setName("cb-" + created.getUuid());
            created.setAccountType((AccountType) session.get(AccountType.class, 2L));
            created.setCurrency((CurrencyValue) session.get(CurrencyValue.class, 1L));
            created.setSourceChannel((Channel) session.get(Channel.class, channelId));
            created.setState(Tenant.State.ACTIVE);
            created.setTenantExtraInformation(new TenantExtraInformation());
            User owner = new User();
            owner.setUserName("cb-" + owner.getUuid().substring(0, 8));
            owner.setEmail(owner.getUsername() + "@localhost");
            owner.setTenant(created);
            owner.setProfile((Profile) session.get(Profile.class, 5L));
            owner.setEnabled(true);
            // The same password is passed to getApiCredentials in the handle tests.
            owner.setClearPassword("secret");
            created.setOwner(owner);
            // The tenant is saved before the owner that refers to it.
            session.save(created);
            session.save(owner);
            return created;
        });
        inTransaction(status -> {
            try {
                billingAdminService.initialize(tenantService.get(tenant.getUuid()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return null;
        });
        // The object from the first transaction is returned detached; callers that need the
        // current state read it again through tenantService.
        return tenant;
    }

    /** A utility subscription of the tenant's owner to a virtual machine, provisioned and activated. */
    private Subscription subscribe(final Tenant tenant, final String instanceUuid) {
        return inTransaction(status -> {
            // The owner is read inside this transaction, so the subscription refers to a managed
            // user.
            Subscription subscription = subscriptionService.createSubscription(tenantService.get(tenant.getUuid())
                    .getOwner(), null, instanceUuid, "VirtualMachine", true, false, null, new HashMap<String, String>());
            try {
                // Provisioning returns the resource handle the cloud connector builds from the
                // subscription's uuid: a subscription abc yields vm-abc. The usage and transfer
                // tests look resources up by the same form.
                assertEquals("vm-" + subscription.getUuid(), subscriptionService.provisionResource(subscription));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // as the activation workflow does once the resource is up
            subscription.setState(Subscription.State.ACTIVE);
            // State and activation date are set before activateSubscription, which then runs on an
            // already ACTIVE subscription.
            subscription.setActivationDate(new Date());
            assertTrue(subscriptionService.activateSubscription(subscription));
            return subscription;
        });
    }

    private Subscription.State state(Subscription subscription) {
        // Reads the row through a fresh session, so the state is the committed one and not the one
        // on a cached entity; a missing row makes get(0) throw.
        return this.<Subscription>list("from Subscription where id = :v", subscription.getId()).get(0).getState();
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> list(String hql, Object value) {
        Session session = sessionFactory.openSession();
        try {
            return session.createQuery(hql).setParameter("v", value).list();
        } finally {
            session.close();
        }
    }

    @Test
    public void theBootstrapRegisteredEachStandInFromItsServiceDefinition() throws Exception {
        // The newer-version test sets the vendor version back to 1.0.0 in its finally block, so
        // this holds whichever of the two runs first.
        Service cloud = service("StandInCloud");
        assertEquals("1.0.0", cloud.getVendorVersion());
        // Exactly one service row per name means the bootstrap registered each definition once.
        assertEquals(1, connectorManagementService.getServiceByServiceName("StandInPaymentGateway").size());
        assertEquals(1, connectorManagementService.getServiceByServiceName("StandInFraudControl").size());
        // the bootstrap copied the definition to the services data path, where the roles are read
        assertEquals("ROLE_STANDIN_CLOUD_USER", connectorConfigurationManager.getRoles(cloud).getRole().get(0).getName());
        // registering it again finds the published factory at once and refuses the duplicate
        ServiceResponse again = connectorManagementService.register(FileUtils.readFileToString(
                new File("stubs/bundles/cloud/serviceDefinition.xml"), StandardCharsets.UTF_8), "standin.cloud", "1.0.0");
        // The message is compared exactly, so any change to its wording fails here.
        assertEquals("Service already registered", again.getMessage());
    }

    @Test
    public void aNewerVersionOfTheDefinitionRegistersOnceAndAnInstanceLeavingItsNewUniquePropertyEmptyIsRenamed()
            throws Exception {
        // A second call either reuses the one instance of a singleton or adds another, so either
        // way the new definition meets a service that already has instances.
        final String uuid = instance("StandInCloud");
        instance("StandInCloud");
        Long serviceId = service("StandInCloud").getId();
        // The version rows are counted before registering, so the assertion below looks for
        // exactly one new row.
        int versions = list("from ServiceVersionInfo where service.id = :v", serviceId).size();
        // Every 1.0.0 in the file becomes 1.0.1, and the edits add a unique, non-required text
        // property Zone and a second resource type Volume.
        String xml = FileUtils.readFileToString(new File("stubs/bundles/cloud/serviceDefinition.xml"),
                StandardCharsets.UTF_8).replace("1.0.0", "1.0.1").replace("<configuration/>",
                "<configuration><property id=\"Zone\" type=\"text\" unique=\"true\""
                + " validation='{\"required\":false}'/></configuration>").replace(
                "</resourceMetadata>", "<resourceType name=\"Volume\"/></resourceMetadata>");
        // The finally block puts the vendor version back to 1.0.0 with a direct HQL update even
        // when an assertion fails, because other tests expect the service at 1.0.0.
        try {
            assertEquals(ServiceResponse.Status.SUCCESS, connectorManagementService.register(xml, "standin.cloud",
                    "1.0.1").getStatus());
            // One registration of the changed definition adds exactly one version row.
            assertEquals(versions + 1, list("from ServiceVersionInfo where service.id = :v", serviceId).size());

            // The renamed instance still has no Zone value, and the update must succeed anyway.
            rename(uuid);
        } finally {
            // the bundle's own version again, as the start finds it
            inTransaction(status -> sessionFactory.getCurrentSession().createQuery(
                    "update Service set vendorVersion = '1.0.0' where id = :v").setParameter("v", serviceId).executeUpdate());
        }
    }

    @Test
    public void anInstanceIsAddedAndItsConnectorIsTheBundles() throws Exception {
        String uuid = instance("StandInCloud");

        // The name instance() gives to a new instance.
        assertEquals("StandInCloud instance", connectorManagementService.getInstance(uuid).getName());
        // The connector records the uuid of the instance it was created for.
        assertEquals(uuid, ((CloudStandIn.Instance) connectorManagementService.getServiceInstance(uuid))
                .getServiceInstanceUUID());
        // The instance is among those listed for its service's uuid.
        assertTrue(connectorConfigurationManager.getServiceInstanceUUID(service("StandInCloud").getUuid()).contains(uuid));
    }

    @Test
    public void aTenantAndItsUserAreEnabledForTheCloudWithTheConnectorsHandles() throws Exception {
        final String uuid = instance("StandInCloud");
        final Tenant tenant = tenant();

        // The tenant is enabled before its owner, because the owner's handle is built on the
        // tenant's handle.
        assertTrue(inTransaction(status -> connectorRegisterService.enableService(tenantService.get(tenant.getUuid()),
                uuid, new HashMap<String, String>())));
        assertTrue(inTransaction(status -> connectorRegisterService.enableService(tenantService.get(tenant.getUuid())
                .getOwner(), uuid)));

        TenantHandle tenantHandle = tenantService.getTenantHandle(tenant.getUuid(), uuid);
        assertEquals(TenantHandle.State.ACTIVE, tenantHandle.getState());
        // A tenant whose uuid is t1 gets the handle account-t1; its owner cb-1a2b3c4d then gets
        // account-t1/cb-1a2b3c4d.
        assertEquals("account-" + tenant.getUuid(), tenantHandle.getHandle());
        User owner = inTransaction(status -> tenantService.get(tenant.getUuid()).getOwner());
        UserHandle userHandle = userService.getLatestUserHandle(owner.getUuid(), uuid);
        assertEquals(UserHandle.State.ACTIVE, userHandle.getState());
        assertEquals("account-" + tenant.getUuid() + "/" + owner.getUsername(), userHandle.getHandle());
        // Enabling the owner leaves exactly one handle row.
        assertEquals(1, list("from UserHandle where user.id = :v", owner.getId()).size());

        // the owner read through UserService, as a signed-in user is kept
        User read = userService.get(owner.getUuid());
        // The password matches the one tenant() gives its owner; the first credential map names
        // the instance.
        assertEquals("StandInCloud instance", connectorConfigurationManager.getApiCredentials(read, null, "secret",
                Locale.US, false).get(0).get("InstanceName"));
        // Deleting the user as the root system user terminates its handle and writes an audit log
        // entry for that handle.
        userService.deleteUser(read, tenantService.getSystemUser(UserService.Handle.ROOT), "user.deleted");
        // Read again through a fresh session so the terminated state is the committed one.
        userHandle = this.<UserHandle>list("from UserHandle where user.id = :v", owner.getId()).get(0);
        assertEquals(UserHandle.State.TERMINATED, userHandle.getState());
        assertFalse(auditLogService.getAuditLogsByTypeId(userHandle).isEmpty());
    }

    @Test
    public void aUserSetUpForCloudOpsKeepsTheHandleTheConnectorAdded() throws Exception {
        final String uuid = instance("StandInCloud");
        final Tenant tenant = tenant();
        inTransaction(status -> connectorRegisterService.enableService(tenantService.get(tenant.getUuid()), uuid,
                new HashMap<String, String>()));
        // The owner's uuid comes from a transaction, and the user itself is read through
        // UserService outside it.
        User owner = userService.get(inTransaction(status -> tenantService.get(tenant.getUuid()).getOwner().getUuid()));

        // The connector object of the instance is passed as the Connector interface.
        userService.setupUserForCloudOps(owner, (Connector) connectorManagementService.getServiceInstance(uuid));

        // Setting up for cloud operations leaves the latest handle ACTIVE.
        assertEquals(UserHandle.State.ACTIVE, userService.getLatestUserHandle(owner.getUuid(), uuid).getState());
    }

    @Test
    public void readingTheApiCredentialsTwiceLeavesTheStoredRowsAsTheyWere() throws Exception {
        final String uuid = instance("StandInCloud");
        final Tenant tenant = tenant();
        inTransaction(status -> connectorRegisterService.enableService(tenantService.get(tenant.getUuid()), uuid,
                new HashMap<String, String>()));
        // An unsaved user carrying only a password; the tenant is passed separately.
        User caller = new User();
        caller.setClearPassword("secret");

        // The first read's result is discarded, and only the second is checked, against the stored
        // rows.
        connectorConfigurationManager.getApiCredentials(caller, tenant, "secret", Locale.US, true);
        List<Map<String, String>> credentials = connectorConfigurationManager.getApiCredentials(caller, tenant,
                "secret", Locale.US, true);

        assertEquals("Stand-in cloud", credentials.get(0).get("ServiceName"));
        // The size is taken inside a transaction, so the handle's credentials collection is read
        // while its session is still open.
        assertEquals(0, (int) inTransaction(status -> tenantService.getTenantHandle(tenant.getUuid(), uuid)
                .getApiCredentials().size()));
    }

    @Test
    public void aSubscriptionIsProvisionedActivatedAndTerminatedOnTheCloud() throws Exception {
        String uuid = instance("StandInCloud");
        final Subscription subscription = subscribe(tenant(), uuid);
        assertEquals(Subscription.State.ACTIVE, state(subscription));
        // Lets the clock move on after activation before the termination.
        Thread.sleep(10);

        inTransaction(status -> {
            // The subscription is located inside the transaction, so the termination works on a
            // managed entity.
            subscriptionService.terminateSubscription(subscriptionService.locateSubscriptionByParam(
                    subscription.getUuid(), false), true);
            return null;
        });

        assertEquals(Subscription.State.EXPIRED, state(subscription));
        // After termination the cloud no longer validates the subscription's resource.
        assertTrue(!((CloudStandIn.Instance) connectorManagementService.getServiceInstance(uuid)).validate(subscription));
        // its usage until then is mapped, though its tenant, created today, has no statement for yesterday
        assertEquals(JobStatus.JobState.SUCCESS.toString(), Main.runJob(context, Main.USAGE_BATCH, null).getState());
    }

    @Test
    public void aPlainUserFilteringByAnotherUsersUuidSeesNoneOfItsSubscriptions() throws Exception {
        final Tenant tenant = tenant();
        subscribe(tenant, instance("StandInCloud"));
        User plain = user(tenant);
        // Replaces the portal login with a token for the plain user that carries no authorities;
        // logout clears it after the test.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(
                plain.getUsername(), null, Collections.<GrantedAuthority>emptyList()));

        String ownerUuid = tenant.getOwner().getUuid();
        // Filtering by the owner's uuid returns nothing, and the count agrees with the list.
        assertEquals(0, subscriptionService.list(null, null, ownerUuid, null, 0, 0, null, true).size());
        assertEquals(0, subscriptionService.count(null, null, ownerUuid, null));
    }

    @Test
    public void aResourceHandedToAnotherSubscriptionIsDestroyedWhenThatOneTerminates() throws Exception {
        final String uuid = instance("StandInCloud");
        final Tenant tenant = tenant();
        final Subscription first = subscribe(tenant, uuid);
        // The second subscription is created with the same instance and resource type, marked as
        // derived from the first, and updated rather than provisioned.
        final Subscription second = inTransaction(status -> {
            Subscription derived = subscriptionService.createSubscription(tenantService.get(tenant.getUuid())
                    .getOwner(), null, uuid, "VirtualMachine", false, false, null, new HashMap<String, String>());
            derived.setDerivedFrom(subscriptionService.locateSubscriptionByParam(first.getUuid(), false));
            try {
                // The update hands back the first subscription's handle, so both subscriptions
                // point at one resource.
                assertEquals("vm-" + first.getUuid(), subscriptionService.updateResource(derived));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return derived;
        });
        // The cloud validates the second subscription against the resource handed over to it.
        assertTrue(cloud(uuid).validate(second));

        inTransaction(status -> {
            subscriptionService.terminateSubscription(subscriptionService.locateSubscriptionByParam(
                    second.getUuid(), false), true);
            return null;
        });

        // the resource as the first subscription held it
        assertTrue(!cloud(uuid).validate(first));
    }

    @Test
    public void afterTheInstanceIsUpdatedARunningSubscriptionStillValidatesAndANewUserSignsUp() throws Exception {
        final String uuid = instance("StandInCloud");
        final Tenant tenant = tenant();
        // The tenant is enabled before the rename, and its owner only after it.
        inTransaction(status -> connectorRegisterService.enableService(tenantService.get(tenant.getUuid()), uuid,
                new HashMap<String, String>()));
        Subscription subscription = subscribe(tenant, uuid);

        // The rename makes the connector initialize again, after the subscription was provisioned.
        rename(uuid);

        // A subscription provisioned before the reinitialization still validates afterwards.
        assertTrue(cloud(uuid).validate(subscription));
        assertTrue(inTransaction(status -> connectorRegisterService.enableService(tenantService.get(tenant.getUuid())
                .getOwner(), uuid)));
    }

    @Test
    public void anInstanceIsAddedWhileAnOperationsUserHoldsARoleOfTheService() throws Exception {
        // A user of the system tenant with the same profile id that user() always sets.
        final User operator = user(tenantService.getSystemTenant());
        try {
            instance("StandInCloud");
        } finally {
            // The operator is disabled through a direct HQL update whether or not adding the
            // instance succeeded.
            inTransaction(status -> sessionFactory.getCurrentSession().createQuery(
                    "update User set enabled = false where id = :v").setParameter("v", operator.getId()).executeUpdate());
        }
    }

    @Test
    public void aUserActivatedWithAutoProvisionOnGetsOneActiveHandleFromTheCloudAndWithItOffNone() throws Exception {
        final String uuid = instance("StandInCloud");
        final Tenant tenant = tenant();
        inTransaction(status -> connectorRegisterService.enableService(tenantService.get(tenant.getUuid()), uuid,
                new HashMap<String, String>()));
        final User off = user(tenant);
        final User on = user(tenant);

        // The first user is activated before the tenant's configuration row exists, the second
        // only after it, so order alone separates the two cases.
        inTransaction(status -> {
            userService.activate(userService.get(off.getUuid()));
            return null;
        });
        // A native insert writes the per-tenant configuration row with auto_provision set to 1 for
        // this instance and tenant.
        inTransaction(status -> sessionFactory.getCurrentSession().createSQLQuery("insert into "
                + "service_instance_tenant_configurations (service_instance_id, tenant_id, auto_provision) values (:i, :t, 1)")
                .setParameter("i", connectorManagementService.getInstance(uuid).getId()).setParameter("t", tenant.getId())
                .executeUpdate());
        inTransaction(status -> {
            userService.activate(userService.get(on.getUuid()));
            return null;
        });

        // The user activated first has no handle rows at all, not merely no active one.
        assertEquals(0, list("from UserHandle where user.id = :v", off.getId()).size());
        assertEquals(1, activeHandles(on).size());
        // The handle has the same tenant/user form as a handle made by enabling the user directly.
        assertEquals("account-" + tenant.getUuid() + "/" + on.getUsername(), activeHandles(on).get(0).getHandle());
    }

    @Test
    public void enableServiceAllUsersGivesEachUserOneActiveHandleFromTheCloud() throws Exception {
        final String uuid = instance("StandInCloud");
        final Tenant tenant = tenant();
        inTransaction(status -> connectorRegisterService.enableService(tenantService.get(tenant.getUuid()), uuid,
                new HashMap<String, String>()));
        // Both users are created after the tenant is enabled, and neither is enabled for the cloud
        // on its own.
        List<User> users = Arrays.asList(user(tenant), user(tenant));

        // Called outside any transaction.
        userService.enableServiceAllUsers(tenant, uuid);

        for (User user : users) {
            assertEquals(1, activeHandles(user).size());
        }
    }

    @Test
    public void aSubscriptionUnderAnApprovalWorkflowActivatesOnceItsTaskSucceeds() throws Exception {
        final String uuid = instance("StandInCloud");
        final Tenant tenant = tenant();
        // One workflow named approval with a single approval task, mapped to subscription
        // activation; the finally block below clears both.
        customizationResourceService.setWorkflows(new ByteArrayInputStream(("<workflows><workflow name=\"approval\">"
                + "<task type=\"approval\" actorRole=\"ROLE_FINANCE_CRUD\"/></workflow></workflows>").getBytes()));
        customizationResourceService.setTransactionWorkflowMap(new ByteArrayInputStream(("<transactionWorkflowMap>"
                + "<transaction type=\"subscriptionActivation\" workflow=\"approval\"/></transactionWorkflowMap>").getBytes()));
        try {
            // The owner is read inside the transaction; the new subscription stays NEW until its
            // task is done.
            Subscription subscription = inTransaction(status -> subscriptionService.createSubscription(tenantService
                    .get(tenant.getUuid()).getOwner(), null, uuid, "VirtualMachine", true, true, null,
                    new HashMap<String, String>()));
            assertEquals(Subscription.State.NEW, state(subscription));

            inTransaction(status -> {
                // Completes the tenant's approval task as the root system user.
                taskService.completeTask(tenantService.get(tenant.getUuid()),
                        tenantService.getSystemUser(UserService.Handle.ROOT), "approval");
                return null;
            });

            assertEquals(Subscription.State.ACTIVE, state(subscription));
            // The subscription is located inside the transaction before the cloud validates it.
            assertTrue(inTransaction(status -> cloud(uuid).validate(subscriptionService.locateSubscriptionByParam(
                    subscription.getUuid(), false))));
        } finally {
            customizationResourceService.setWorkflows(null);
            customizationResourceService.setTransactionWorkflowMap(null);
        }
    }

    /**
     * A new channel, priced from the reference price book's current revision once that holds a new
     * product whose mediation rule takes the cloud's usage.
     */
    private Long channelMediatingTheCloudsUsage(final String instanceUuid) {
        // Everything runs in one transaction: the usage type lookup, the product with its
        // mediation rule, and the channel.
        return inTransaction(status -> {
            // The usage type is matched by name and by the cloud service's id; if none matches,
            // uniqueResult returns null and getId fails further down.
            ServiceUsageType usageType = (ServiceUsageType) sessionFactory.getCurrentSession().createQuery(
                    "from ServiceUsageType where usageTypeName = :n and service.id = :s").setParameter("n",
                    CloudStandIn.USAGE_TYPE).setParameter("s", service("StandInCloud").getId()).uniqueResult();
            // A nanoTime suffix keeps the product and channel code unique on each call.
            String code = "vm" + System.nanoTime();
            Product product = new Product();
            product.setName(code);
            product.setCode(code);
            product.setUom("Hours");
            CurrencyValue usd = (CurrencyValue) sessionFactory.getCurrentSession().get(CurrencyValue.class, 1L);
            try {
                // One charge of 0.10 in currency 1, and a mediation rule naming the usage type; a
                // usage type id 7 gives [{"usageTypeId": "7", "operator": "combine"}].
                productService.createProduct(product, instanceUuid, "1", Arrays.asList(new ProductCharge(null, usd,
                        null, new BigDecimal("0.10"), null, null, null)), false, BigDecimal.ONE, new JSONArray(
                        "[{\"usageTypeId\": \"" + usageType.getId() + "\", \"operator\": \"combine\"}]"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            Channel channel = new Channel();
            channel.setName(code);
            channel.setCode(code);
            // The channel is created with that single currency, and its id is returned for
            // tenant(channelId).
            return channelService.createChannel(channel, Arrays.asList(usd)).getId();
        });
    }

    /**
     * A new channel selling a new monthly bundle of the instance (5 once, 20 a month), priced in the
     * reference price book's planned revision, which is then dated back to take effect.
     */
    private ProductBundle bundleInANewChannel(final String instanceUuid) {
        // The bundle is created, published, priced and added to its channel in one transaction.
        return inTransaction(status -> {
            CurrencyValue usd = (CurrencyValue) sessionFactory.getCurrentSession().get(CurrencyValue.class, 1L);
            ProductBundle bundle = new ProductBundle();
            bundle.setName("sb" + System.nanoTime());
            bundle.setCode(bundle.getName());
            // The one-time charge list holds 5 and the recurring list holds 20, which is why the
            // pre-authorization test expects 25.
            bundle = productBundleService.createBundle(bundle, "MONTHLY", "sb", instanceUuid,
                    new ArrayList<ProvisioningConstraint>(), Arrays.asList(new RateCardCharge(usd, null,
                            new BigDecimal("5"), null, null, null, null)), Arrays.asList(new RateCardCharge(usd, null,
                            new BigDecimal("20"), null, null, null, null)));
            // The bundle is published through updateProductBundle.
            bundle.setPublish(true);
            bundle = productBundleService.updateProductBundle(bundle, true);
            // Three days back is 3 × 86,400,000 = 259,200,000 ms before now, so the planned
            // revision is already in effect.
            productService.setReferencePriceBookFutureRevisionDate(new Date(System.currentTimeMillis() - 3 * DateUtils.MILLIS_PER_DAY));
            Channel channel = new Channel();
            channel.setName(bundle.getCode());
            channel.setCode(bundle.getCode());
            // The channel, named and coded after the bundle, is created after the revision date is
            // moved.
            productBundleService.addBundlesToChannel(channelService.createChannel(channel, Arrays.asList(usd)),
                    Arrays.asList(bundle));
            return bundle;
        });
    }

    /** A new tenant of the bundle's channel, its owner's subscription to the bundle as the activation workflow leaves it. */
    private Subscription bundleSubscription(final ProductBundle bundle) {
        // Finds the channel by the bundle's code, which bundleInANewChannel also gives the
        // channel.
        final Tenant tenant = tenant(this.<Channel>list("from Channel where code = :v", bundle.getCode()).get(0).getId());
        return inTransaction(status -> {
            User owner = tenantService.get(tenant.getUuid()).getOwner();
            // The owner's billing is initialized before the subscription is created.
            billingAdminService.initialize(owner);
            // A bundle subscription passes no instance uuid and no resource type.
            Subscription subscription = subscriptionService.createSubscription(owner, bundle, null, null, false,
                    false, null, new HashMap<String, String>());
            // State and date are set in memory as the workflow would; activation itself is left to
            // activate().
            subscription.setState(Subscription.State.ACTIVE);
            subscription.setActivationDate(new Date());
            return subscription;
        });
    }

    private boolean activate(final Subscription subscription) {
        // The subscription is located again inside a new transaction, so each activation works on
        // a fresh managed entity.
        return inTransaction(status -> subscriptionService.activateSubscription(subscriptionService
                .locateSubscriptionByParam(subscription.getUuid(), false)));
    }

    @Test
    public void aBundleSubscriptionActivatedAgainForTheSamePeriodGetsNoSecondInvoice() throws Exception {
        Subscription subscription = bundleSubscription(bundleInANewChannel(instance("StandInCloud")));

        // The first activation must succeed and produce at least one invoice; that count is the
        // baseline.
        assertTrue(activate(subscription));
        int invoices = list("from Invoice where subscription.id = :v", subscription.getId()).size();
        assertTrue(invoices > 0);
        // The second activation's result is ignored; only the invoice count is compared.
        activate(subscription);
        assertEquals(invoices, list("from Invoice where subscription.id = :v", subscription.getId()).size());
    }

    @Test
    public void theUsageBatchCollectsTheUsageOfTheProvisionedResourcesAndTheMediationWritesIt() throws Exception {
        String uuid = instance("StandInCloud");
        // The tenant belongs to a channel whose product rule takes the cloud's usage type.
        Long channelId = channelMediatingTheCloudsUsage(uuid);
        final Tenant tenant = tenant(channelId);
        inTransaction(status -> connectorRegisterService.enableService(tenantService.get(tenant.getUuid()), uuid,
                new HashMap<String, String>()));
        Subscription subscription = subscribe(tenant, uuid);
        Thread.sleep(10);

        // Runs the usage batch with no parameter.
        JobStatus run = Main.runJob(context, Main.USAGE_BATCH, null);

        assertEquals(JobStatus.JobState.SUCCESS.toString(), run.getState());
        // The collected row is found by the resource handle that provisioning returned.
        UsageData usage = this.<UsageData>list("from UsageData where resourceHandle = :v", "vm-" + subscription.getUuid())
                .get(0);
        assertEquals(tenant.getId(), usage.getTenantId());
        assertEquals(CloudStandIn.USAGE_TYPE, usage.getType());
        assertTrue(usage.getRawNumber().signum() > 0);
        List<UserDailyUsage> written = list("from UserDailyUsage where tenant.id = :v", tenant.getId());
        // Mediation writes exactly one daily usage row for the tenant.
        assertEquals(1, written.size());
        assertTrue(written.get(0).getDailyUsage().signum() > 0);

        // the channel's charges of the product revisions that take the resource type's usage
        List<ProductRevision> revisions = inTransaction(status -> productService.listProductRevisions(
                connectorManagementService.getInstance(uuid), connectorConfigurationManager.getServiceResourceType(uuid,
                        "VirtualMachine"), null, tenantService.get(tenant.getUuid()).getOwner()));
        // A non-null charge map shows the channel prices the product revisions that take the
        // VirtualMachine usage.
        assertNotNull(productService.getUtilityChargesMap(channelService.getChannelById(channelId.toString()),
                tenant.getCurrency(), uuid, revisions, null, null));
    }

    /**
     * A usage row with a fixed instance uuid and a raw amount of 1; only the reference id differs
     * between rows.
     */
    private UsageData usageRow(String referenceId) {
        UsageData row = new UsageData();
        row.setReferenceId(referenceId);
        row.setServiceInstanceUuid("usage-rows");
        row.setType(CloudStandIn.USAGE_TYPE);
        row.setRawNumber(BigDecimal.ONE);
        return row;
    }

    @Test
    public void aUsageListWithARepeatedRowStoresItsNewRow() {
        // A nanoTime reference keeps the rows of this run apart from any earlier run.
        String reference = "r" + System.nanoTime();
        usageService.save(Arrays.asList(usageRow(reference)));

        // The second list holds a new row and a repeat of the stored one; the repeat must not stop
        // the new row from being stored.
        usageService.save(Arrays.asList(usageRow(reference + "-new"), usageRow(reference)));

        assertEquals(1, list("from UsageData where referenceId = :v", reference + "-new").size());
    }

    @Test
    public void anUnpaidPaymentIsRecordedAsFailedByAPaymentAndThePaymentRun() throws Exception {
        instance("StandInPaymentGateway");
        // Turns the payment gateway type on; the next line checks that the setting was stored.
        connectorManagementService.enableDisableOSS(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY.name(), true);
        // stored, so a restart enables it again
        assertTrue(service("StandInPaymentGateway").getEnabled());
        final Tenant tenant = tenant();
        // the hook a test calls is the class of the running bundle's gateway
        assertTrue(connectorManagementService.getOssServiceInstancebycategory(
                CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY) instanceof PaymentGatewayStandIn.Gateway);
        // Static switch on the gateway class: while it is false, every charge is refused.
        PaymentGatewayStandIn.approve(false);

        // A refused manual payment of 10 returns null.
        assertNull(billingService.addPaymentOrCredit(tenantService.get(tenant.getUuid()), BigDecimal.TEN,
                SalesLedgerRecord.Type.MANUAL, "by hand", null));

        // a posted statement of last month with an invoice of 25 due, and this month's charges so far
        inTransaction(status -> {
            Session session = sessionFactory.getCurrentSession();
            // A newly initialized tenant has exactly one statement; if there were more,
            // uniqueResult would throw.
            AccountStatement current = (AccountStatement) session.createQuery(
                    "from AccountStatement where tenant.id = :v").setParameter("v", tenant.getId()).uniqueResult();
            current.setFinalCharges(new BigDecimal("25"));
            // The posted period ends the day before the current one starts and begins one month
            // before that start, so it covers the whole previous period.
            AccountStatement posted = new AccountStatement(current.getTenant(), DateUtils.addMonths(
                    current.getBillingPeriodStartDate(), -1), DateUtils.addDays(current.getBillingPeriodStartDate(), -1));
            posted.setState(AccountStatement.State.POSTED);
            posted.setAmountToBeSettled(new BigDecimal("25"));
            Invoice due = new Invoice(current.getTenant().getOwner(), posted, Invoice.Type.Subscription, null);
            due.setAmount(new BigDecimal("25"));
            due.setAmountDue(due.getAmount());
            posted.addInvoice(due);
            session.save(posted);
            new SalesLedgerDebitRecord(posted, due, "due");
            return null;
        });
        // refused runs past the seeded 3 attempts
        for (int run = 0; run < 4; run++) {
            // Each of the four runs completes as a job even though the gateway refuses its charge.
            assertEquals(JobStatus.JobState.SUCCESS.toString(), Main.runJob(context, "paymentRunService",
                    tenant.getUuid()).getState());
        }

        List<PaymentTransaction> payments = list("from PaymentTransaction where tenant.id = :v order by id", tenant.getId());
        // Five transactions: the manual payment first, then one for each run; the second, the
        // first run's, is for the 25 due.
        assertEquals(5, payments.size());
        assertEquals(0, new BigDecimal("25").compareTo(payments.get(1).getAmount()));
        for (PaymentTransaction payment : payments) {
            assertEquals(PaymentTransaction.State.ERRORED, payment.getState());
        }
        // No refused payment credits the ledger.
        assertEquals(0, list("from SalesLedgerCreditRecord where tenant.id = :v", tenant.getId()).size());
        // The counter rises once per refused run.
        assertEquals(4, tenantService.get(tenant.getUuid()).getPaymentAlertsCounter());
        String received = "from Event where message = 'payment.received' and messageArguments = :v";
        assertEquals(0, list(received, tenant.getName()).size());
        // A local SMTP server on the mail.port system property, 3025 by default, runs only around
        // the suspension job and is stopped in the finally block.
        GreenMail smtp = new GreenMail(new ServerSetup(Integer.getInteger("mail.port", 3025), "127.0.0.1",
                ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            Main.runJob(context, "accountSuspensionImpl", tenant.getUuid());
            List<String> recipients = new ArrayList<String>();
            for (MimeMessage mail : smtp.getReceivedMessages()) {
                // Collects the first recipient of every message that arrived.
                recipients.add(mail.getAllRecipients()[0].toString());
            }
            // the payment-failure notice to the owner
            assertTrue(recipients.contains(tenant.getOwner().getEmail()));
        } finally {
            smtp.stop();
        }

        // Approval is turned on for one run only and set back to false in the finally block.
        PaymentGatewayStandIn.approve(true);
        try {
            Main.runJob(context, "paymentRunService", tenant.getUuid());
        } finally {
            PaymentGatewayStandIn.approve(false);
        }
        // A successful run resets the alert counter and raises one payment.received event carrying
        // the tenant's name.
        assertEquals(0, tenantService.get(tenant.getUuid()).getPaymentAlertsCounter());
        assertEquals(1, list(received, tenant.getName()).size());
    }

    @Test
    public void aPreAuthorizationApprovedHoldsTheAmountAndARefusedOneCancelsTheSubscription() throws Exception {
        instance("StandInPaymentGateway");
        // The gateway instance is added and enabled before the bundle and tenants are created.
        connectorManagementService.enableDisableOSS(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY.name(), true);
        ProductBundle bundle = bundleInANewChannel(instance("StandInCloud"));
        final Subscription held = bundleSubscription(bundle);
        final Subscription refused = bundleSubscription(bundle);
        // both tenants of an account type that asks for a pre-authorization
        inTransaction(status -> sessionFactory.getCurrentSession().createSQLQuery("insert into account_types (name,"
                + " trial, credit_exposure_breach, auto_pay_required, deposit_required, instantpay_required,"
                + " pre_auth_required, notional_billing, payment_modes, account_restriction_grace_period) select"
                + " 'PreAuth', 0, 0, 0, 0, 0, 1, 0, 1, 5 from dual where not exists (select 1 from account_types"
                + " where name = 'PreAuth')").executeUpdate()
                + sessionFactory.getCurrentSession().createSQLQuery("update tenants set account_type_id = (select id"
                + " from account_types where name = 'PreAuth') where id in (:a, :b)").setParameter("a",
                held.getTenant().getId()).setParameter("b", refused.getTenant().getId()).executeUpdate());

        // Both tenants now have the account type inserted above, which the insert adds only when
        // no row of that name exists yet.
        Subscription holding = subscriptionService.locateSubscriptionByParam(held.getUuid(), false);
        PaymentGatewayStandIn.approve(true);
        try {
            // Approval is on only around this call, so the second pre-authorization is refused.
            subscriptionService.preAuthSubscription(holding);
        } finally {
            PaymentGatewayStandIn.approve(false);
        }
        // the bundle's charges, 5 once and 20 a month
        assertEquals(0, new BigDecimal("25").compareTo(holding.getPreAuthAmount()));
        // An approved pre-authorization records the gateway's transaction id.
        assertTrue(holding.getPreAuthTransId() != null);
        try {
            // The refusal surfaces as CloudServiceException and leaves the subscription CANCELED.
            subscriptionService.preAuthSubscription(subscriptionService.locateSubscriptionByParam(refused.getUuid(),
                    false));
            fail("a refused pre-authorization passed");
        } catch (CloudServiceException expected) {
        }
        assertEquals(Subscription.State.CANCELED, state(refused));
    }

    @Test
    public void theFraudCheckReadsTheScoreOfTheCardAndAScoreBetweenTheThresholdsNotifies() throws Exception {
        instance("StandInFraudControl");
        // Enables the fraud control type after its instance exists.
        connectorManagementService.enableDisableOSS(CloudConnectorFactory.ConnectorType.CREDITCARD_FRAUD_CONTROL.name(), true);
        Tenant tenant = tenant();
        CreditCard card = new CreditCard();
        card.setCreditCardAddress(new com.galvedex.model.Address());
        card.setCreditCardNumber("4111111111111111");
        // between the seeded thresholds, 50 and 75
        FraudControlStandIn.setRiskScore("4111111111111111", 60);
        // Truncated to whole seconds, so an event stored with second precision in the same second
        // still compares as not earlier than the start.
        Date start = DateUtils.truncate(new Date(), Calendar.SECOND);

        // The connector returns the score set for the card number, compared as a float with no
        // tolerance.
        assertEquals(60f, ((CreditCardFraudControlService) connectorManagementService.getOssServiceInstancebycategory(
                CloudConnectorFactory.ConnectorType.CREDITCARD_FRAUD_CONTROL)).getRiskScore(tenant, "10.0.0.1", card), 0);
        try {
            // A score between the thresholds makes the check throw and raise exactly one CRITICAL
            // event.
            billingService.creditCardFraudChecker(tenant, card, "10.0.0.1", Locale.US, null);
            fail("a score above the threshold passed");
        } catch (CreditCardFraudCheckException expected) {
        }
        List<Event> raised = list("from Event where message = 'credit.card.fraud.check' and generatedAt >= :v", start);
        assertEquals(1, raised.size());
        assertEquals(Event.Severity.CRITICAL, raised.get(0).getSeverity());
        // A second card number, with no score set for it, passes without an exception.
        card.setCreditCardNumber("5500000000000004");
        billingService.creditCardFraudChecker(tenant, card, "10.0.0.1", Locale.US, null);
    }

    /**
     * A service bundle of the cloud with a one-time charge, in the current revision of a new
     * channel, listed for the instance read earlier and subscribed to through the workflow.
     */
    @Test
    public void aBundleIsListedForAnInstanceReadEarlierAndItsSubscriptionActivatesWithItsInvoice() throws Exception {
        final String uuid = instance("StandInCloud");
        // The instance is read before the bundle exists; the listing below must still find the
        // bundle for it.
        ServiceInstance instance = connectorManagementService.getInstance(uuid);
        final String code = "sb" + System.nanoTime();
        CurrencyValue usd = inTransaction(status -> (CurrencyValue) sessionFactory.getCurrentSession().get(
                CurrencyValue.class, 1L));
        ProductBundle bundle = new ProductBundle();
        bundle.setName(code);
        bundle.setCode(code);
        // One charge of 10 in the first list and an empty second list.
        bundle = productBundleService.createBundle(bundle, "NONE", "sb", uuid, new ArrayList<ProvisioningConstraint>(),
                Arrays.asList(new RateCardCharge(usd, null, BigDecimal.TEN, null, null, null, null)),
                new ArrayList<RateCardCharge>());
        bundle.setPublish(true);
        final ProductBundle published = productBundleService.updateProductBundle(bundle, true);
        // the reference price book's planned revision, which holds the bundle, takes effect (dated
        // back as the catalog test does)
        productService.setReferencePriceBookFutureRevisionDate(new Date(System.currentTimeMillis() - 3 * DateUtils.MILLIS_PER_DAY));
        Channel channel = new Channel();
        channel.setName(code);
        channel.setCode(code);
        channel = channelService.createChannel(channel, Arrays.asList(usd));
        productBundleService.addBundlesToChannel(channel, Arrays.asList(published));
        // Sets the channel's revision date to now, after the bundle was added.
        channelService.setRevisionDate(new Date(), channel);
        final Tenant tenant = tenant(channel.getId());
        final User owner = userService.get(inTransaction(status -> tenantService.get(tenant.getUuid()).getOwner().getUuid()));
        // The owner's billing is initialized before the bundle listing and the subscription.
        billingAdminService.initialize(owner);

        // The first revision listed for the instance is the published bundle.
        assertEquals(published.getId(), productBundleService.getProductBundleRevisions(instance, null, null, null, owner,
                Locale.US).get(0).getProductBundle().getId());

        // The subscription is created through the workflow and is ACTIVE on return, with exactly
        // one invoice.
        Subscription subscription = inTransaction(status -> subscriptionService.createSubscription(userService.get(
                owner.getUuid()), published, uuid, null, false, true, null, new HashMap<String, String>()));
        assertEquals(Subscription.State.ACTIVE, state(subscription));
        assertEquals(1, list("from Invoice where subscription.id = :v", subscription.getId()).size());
    }

    @Test
    public void aFraudCheckTurnedOffStaysOffWhenTheConnectorsAreLoaded() throws Exception {
        instance("StandInFraudControl");
        // The type is enabled and then disabled before the connectors are loaded again.
        connectorManagementService.enableDisableOSS(CloudConnectorFactory.ConnectorType.CREDITCARD_FRAUD_CONTROL.name(), true);
        connectorManagementService.enableDisableOSS(CloudConnectorFactory.ConnectorType.CREDITCARD_FRAUD_CONTROL.name(), false);

        connectorManagementService.loadConnectorsToSystem();

        // Loading the connectors again leaves the disabled type without an instance.
        assertNull(connectorManagementService.getOssServiceInstancebycategory(
                CloudConnectorFactory.ConnectorType.CREDITCARD_FRAUD_CONTROL));
    }
}
