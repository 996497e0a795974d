package com.galvedex.standin.cloud;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.BundleContext;

import com.galvedex.event.ServiceUserRegisterEvent;
import com.galvedex.model.Subscription;
import com.galvedex.model.SubscriptionHandle;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantHandle;
import com.galvedex.model.User;
import com.galvedex.model.UserHandle;
import com.galvedex.service.UserService;
import com.galvedex.standin.StandInFactory;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.pelvaro.cpbm.platform.model.UsageData;
import com.pelvaro.cpbm.platform.model.UsageResultSet;
import com.pelvaro.cpbm.platform.spi.AccountLifeCycleHandler;
import com.pelvaro.cpbm.platform.spi.CloudConnector;
import com.pelvaro.cpbm.platform.spi.MetadataRegistry;
import com.pelvaro.cpbm.platform.spi.SubscriptionLifecycleHandler;
import com.pelvaro.cpbm.platform.spi.UsageCollector;
import com.pelvaro.cpbm.platform.spi.UserLifeCycleHandler;
import com.pelvaro.cpbm.subscriber.AbstractTopicSubscriber;

/**
 * Stand-in for an outside cloud (IaaS) connector bundle (stubs/bundles/cloud). Its activator
 * publishes the factory under the connector ref of its serviceDefinition.xml. It keeps in memory,
 * per service instance uuid (so across the portal's re-initializations of a connector), the
 * accounts, users and resources the portal asked for, and hands the portal their handles; it finds
 * a subscription's resource by the handle the portal holds, registers operators of the system
 * tenant under the instance's own account, signs up the user of a ServiceUserRegisterEvent for its
 * instance, replacing the PROVISIONING handle with the ACTIVE one through the UserService the
 * framework publishes, and reports as usage the seconds each resource it provisioned ran since the
 * marker.
 */
public class CloudStandIn extends StandInFactory<CloudStandIn.Instance> {

    public static final String REF = "standInCloudConnector";

    public static final String USAGE_TYPE = "RUNNING_VM";

    /** The accounts, users and resources of each service instance, by its uuid. */
    private final Map<String, Cloud> clouds = new ConcurrentHashMap<String, Cloud>();

    private UserService userService;

    public CloudStandIn() {
        super(REF);
    }

    @Override
    public void start(BundleContext context) {
        userService = (UserService) context.getService(context.getServiceReference(UserService.class.getName()));
        super.start(context);
    }

    @Override
    public ConnectorType getConnectorType() {
        return ConnectorType.CLOUD;
    }

    @Override
    public Instance initialize(ServiceInstanceConfiguration configuration) {
        return new Instance(configuration);
    }

    /** A resource provisioned for a subscription, running from its start until destroyed. */
    private static class Resource {
        private final String handle;
        private final String type;
        private final Long tenantId;
        private final Long userId;
        private final long started = System.currentTimeMillis();
        private volatile long destroyed = Long.MAX_VALUE;

        Resource(String handle, String type, Long tenantId, Long userId) {
            this.handle = handle;
            this.type = type;
            this.tenantId = tenantId;
            this.userId = userId;
        }
    }

    /** What the cloud keeps for one service instance: accounts by tenant uuid, users by user uuid. */
    private static class Cloud {
        private final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
        private final Map<String, String> users = new ConcurrentHashMap<String, String>();
        private final List<Resource> resources = new CopyOnWriteArrayList<Resource>();
    }

    /** The connector of one service instance, with its handlers, always up. */
    public class Instance extends AbstractTopicSubscriber implements CloudConnector, UsageCollector,
            AccountLifeCycleHandler, UserLifeCycleHandler, SubscriptionLifecycleHandler {

        private final ServiceInstanceConfiguration configuration;
        private final Map<String, String> accounts;
        private final Map<String, String> users;
        private final List<Resource> resources;

        Instance(ServiceInstanceConfiguration configuration) {
            this.configuration = configuration;
            Cloud cloud = clouds.computeIfAbsent(configuration.getInstanceUUID(), uuid -> new Cloud());
            accounts = cloud.accounts;
            users = cloud.users;
            resources = cloud.resources;
        }

        @Override
        public String getServiceInstanceUUID() {
            return configuration.getInstanceUUID();
        }

        @Override
        public ServiceInstanceConfiguration getServiceInstanceConfiguration() {
            return configuration;
        }

        @Override
        public boolean getStatus() {
            return true;
        }

        @Override
        public AccountLifeCycleHandler getAccountLifeCycleHandler() {
            return this;
        }

        @Override
        public UserLifeCycleHandler getUserLifeCycleHandler() {
            return this;
        }

        @Override
        public SubscriptionLifecycleHandler getSubscriptionLifecycleHandler() {
            return this;
        }

        @Override
        public MetadataRegistry getMetadataRegistry() {
            return null;
        }

        /** Opens an account for the tenant and adds its ACTIVE handle, the account's name. */
        @Override
        public void register(Tenant tenant, Map<String, String> accountConfig) {
            String account = "account-" + tenant.getUuid();
            accounts.put(tenant.getUuid(), account);
            TenantHandle handle = new TenantHandle(tenant, getServiceInstanceUUID(), accountConfig,
                    TenantHandle.State.ACTIVE, null);
            handle.setHandle(account);
            tenant.getTenantHandles().add(handle);
        }

        @Override
        public Map<String, String> getControls(Tenant tenant) {
            return null;
        }

        @Override
        public void setControls(Tenant tenant, Map<String, String> controls) {
        }

        /** Gives the user its ACTIVE handle. */
        @Override
        public void register(User user) {
            user.getUserHandles().add(signUp(user));
        }

        /**
         * Adds the user to its tenant's account, an operator of the system tenant to the instance's
         * own, and answers the user's ACTIVE handle.
         */
        private UserHandle signUp(User user) {
            String account = accounts.get(user.getTenant().getUuid());
            if (account == null
                    && user.getTenant().equals(userService.getSystemUser(UserService.Handle.ROOT).getTenant())) {
                account = "account-" + getServiceInstanceUUID();
            }
            if (account == null) {
                throw new IllegalStateException("No account for tenant " + user.getTenant().getUuid());
            }
            users.put(user.getUuid(), account + "/" + user.getUsername());
            return new UserHandle(user, getServiceInstanceUUID(), users.get(user.getUuid()), null,
                    UserHandle.State.ACTIVE);
        }

        /**
         * Signs up the user the portal registers on this instance: the ACTIVE handle replaces the
         * PROVISIONING one.
         */
        @Override
        public void receive(ServiceUserRegisterEvent event) {
            if (getServiceInstanceUUID().equals(event.getServiceInstanceUuid())) {
                userService.updateUserHandles(event.getUserUuid(), signUp(userService.get(event.getUserUuid())),
                        userService.getLatestUserHandle(event.getUserUuid(), getServiceInstanceUUID()));
            }
        }

        @Override
        public void update(User user) {
        }

        @Override
        public void enable(User user) {
        }

        @Override
        public void disable(User user) {
        }

        @Override
        public void terminate(User user) {
            users.remove(user.getUuid());
        }

        @Override
        public Map<String, String> getControls(User user) {
            return null;
        }

        @Override
        public void setControls(User user, Map<String, String> controls) {
        }

        /** Starts a resource for the subscription and adds its ACTIVE handle. */
        @Override
        public void provision(Subscription subscription) {
            String type = subscription.getResourceType() == null ? null
                    : subscription.getResourceType().getResourceTypeName();
            Resource resource = new Resource("vm-" + subscription.getUuid(), type, subscription.getTenant().getId(),
                    subscription.getUser().getId());
            resources.add(resource);
            subscription.addHandle(new SubscriptionHandle(subscription, resource.handle, getServiceInstanceUUID(), type,
                    subscription.getUser()));
        }

        @Override
        public void update(Subscription subscription) {
        }

        @Override
        public boolean validate(Subscription subscription) {
            return find(subscription) != null;
        }

        /** Stops the subscription's resource; its usage ends there. */
        @Override
        public void destroy(Subscription subscription) {
            Resource resource = find(subscription);
            if (resource != null) {
                resource.destroyed = System.currentTimeMillis();
            }
        }

        /** The running resource of the subscription's live handle, which may be another's resource. */
        private Resource find(Subscription subscription) {
            SubscriptionHandle handle = subscription.getActiveHandle();
            for (Resource resource : resources) {
                if (handle != null && resource.handle.equals(handle.getResourceHandle())
                        && resource.destroyed == Long.MAX_VALUE) {
                    return resource;
                }
            }
            return null;
        }

        /**
         * A row per resource that ran between the marker (a time in milliseconds; none before the
         * first collection) and the collect time: the seconds it ran then. The new marker is the
         * collect time.
         */
        @Override
        public UsageResultSet collect(String marker, Date collectTime) {
            long from = marker == null ? 0 : Long.parseLong(marker);
            long to = collectTime.getTime();
            List<UsageData> rows = new ArrayList<UsageData>();
            for (Resource resource : resources) {
                long start = Math.max(from, resource.started);
                long end = Math.min(to, resource.destroyed);
                if (end > start) {
                    UsageData row = new UsageData();
                    row.setReferenceId(resource.handle + "@" + to);
                    row.setServiceInstanceUuid(getServiceInstanceUUID());
                    row.setResourceHandle(resource.handle);
                    row.setResourceType(resource.type);
                    row.setTenantId(resource.tenantId);
                    row.setUserId(resource.userId);
                    row.setType(USAGE_TYPE);
                    row.setRawNumber(BigDecimal.valueOf(end - start, 3));
                    rows.add(row);
                }
            }
            return new UsageResultSet(rows, String.valueOf(to));
        }
    }
}
