/*
 * Maps a batch of usage records onto subscriptions. For each record with a resource handle, it
 * finds the subscription that owns the handle and the reporting user. Depending on the
 * subscription's state, it then does one of three things: it creates a utility subscription; it
 * terminates the subscription's live handles; or it reopens a terminated handle and checks that
 * the usage's component discriminators still satisfy the product bundle's provisioning
 * constraints. Discriminator names are cached per service instance and resource type in a map
 * shared by all calls, which preProcess and postProcess clear around each batch. Utility
 * subscriptions publish a portal event once they are persisted.
 */
package com.galvedex.component.usage.mediation;

import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.model.UsageAttribute;
import com.pelvaro.cpbm.platform.model.UsageData;
import com.pelvaro.cpbm.platform.spi.CloudConnector;
import com.galvedex.event.PortalEvent;
import com.galvedex.event.SubscriptionChangeEvent;
import com.galvedex.event.UtilitySubscriptionEvent;
import com.galvedex.internal.service.ActorService;
import com.galvedex.internal.service.EmailService;
import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.model.ChannelRevision;
import com.galvedex.model.ProductBundleRevision;
import com.galvedex.model.ServiceDiscriminator;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceResourceType;
import com.galvedex.model.ServiceResourceTypeGroupComponent;
import com.galvedex.model.ServiceUsageType;
import com.galvedex.model.Subscription;
import com.galvedex.model.SubscriptionHandle;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.persistence.ServiceInstanceDao;
import com.galvedex.service.ChannelService;
import com.galvedex.service.DateTimeService;
import com.galvedex.service.ProductBundleService;
import com.galvedex.service.SubscriptionHandler;
import com.galvedex.service.UserService;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.exceptions.SubscriptionMapperException;
import com.galvedex.service.impl.AbstractService;
import com.galvedex.utils.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Declared with no scope annotation, so Spring makes one shared instance, and the discriminator
 * cache below is shared by every caller of map.
 */
@Service("subscriptionHandler")
public class SubscriptionHandlerImpl extends AbstractService implements SubscriptionHandler {
    @Autowired
    SubscriptionService subscriptionService;

    @Autowired
    ProductBundleService productBundleService;

    @Autowired
    UserService userService;

    @Autowired
    ServiceInstanceDao serviceInstanceDao;

    @Autowired
    ChannelService channelService;

    @Autowired
    ActorService actorService;

    @Autowired
    DateTimeService dateTimeService;

    @Autowired
    ConnectorManagementService connectorManagementService;

    @Autowired
    EmailService emailService;

    @Autowired
    BillingAdminService billingAdminService;

    /**
     * Chooses which portal event createUtilitySubscription publishes.
     * UTILITY_SUBSCRIPTION_CREATION is used for usage with no live subscription, and
     * SUBSCRIPTION_CHANGED when usage no longer fits the subscribed bundle.
     */
    public enum NotificationHeader {
        UTILITY_SUBSCRIPTION_CREATION, SUBSCRIPTION_CHANGED;

        public String getName() {
            return this.name();
        }
    }

    private static Logger logger = Logger.getLogger(SubscriptionHandlerImpl.class);
    /**
     * Joins the service instance uuid and the resource type into a cache key; uuid "u1" and type
     * "VM" give "u1:VM".
     */
    private String keySeprator = ":";
    /**
     * Maps each uuid:type key to the component discriminator names of that resource type. It is
     * filled lazily in map and emptied by preProcess and postProcess.
     */
    Map<String, Set<String>> serviceInstanceComponentDiscriminators = new HashMap<String, Set<String>>();
    Map<Long, Set<Long>> unprocessTenantTousageDataMap = new HashMap<Long, Set<Long>>();

    @Override
    public void map(List<UsageData> usageDatas) {
        // Records are handled in list order; an exception on one record is rethrown and ends the
        // loop, so later records are not mapped.
        for (UsageData usageData : usageDatas) {
            try {
                String resourceHandle = usageData.getResourceHandle();
                String resourceTypeName = usageData.getResourceType();
                String serviceInstanceUuid = usageData.getServiceInstanceUuid();
                // Records without a handle cannot be tied to a subscription and are dropped before
                // any lookup.
                if (StringUtils.isBlank(resourceHandle)) {
                    continue;
                }
                // A null result means no subscription owns this handle for the given instance and
                // resource type.
                Subscription subscription = subscriptionService.locateSubscriptionByResourceHandle(resourceHandle,
                        serviceInstanceUuid, resourceTypeName);
                User user = userService.getUserByParam("id", usageData.getUserId(), true);
                // A missing user or a removed tenant drops the record, even when a subscription
                // was found.
                if (user == null || user.getTenant().getRemoved() != null) {
                    continue;
                } else if (subscription == null) {
                    logger.debug("#### there was no subscription found for resourceHandle: " + resourceHandle
                            + " so creating utility subscription:");
                    // With a null old subscription, the utility subscription starts with an empty
                    // configuration map, and its configuration is derived from the usage record.
                    createUtilitySubscription(usageData, resourceHandle, resourceTypeName, serviceInstanceUuid, user,
                            NotificationHeader.UTILITY_SUBSCRIPTION_CREATION, subscription);
                    continue;
                }
                // Subscriptions in any other state without an activation date fall through both
                // branches and are left untouched.
                if (subscription.getState().equals(Subscription.State.CANCELED)
                        || subscription.getState().equals(Subscription.State.EXPIRED)) {
                    handleCanceledAndExpiredSubscription(usageData, resourceHandle, resourceTypeName,
                            serviceInstanceUuid, subscription, user);
                } else if (subscription.getActivationDate() != null) {
                    // Runs before the bundle check. It may reopen the latest terminated handle and
                    // can move a NEW subscription to ACTIVE.
                    attachedResourceBackToSubscriptionIfNeeded(subscription);
                    if (subscription.getProductBundle() != null) {
                        String serviceInstanceResouceTypeKey = serviceInstanceUuid + keySeprator + resourceTypeName;
                        // Null the first time this key is seen in a batch; it is filled at the
                        // check below before being used.
                        Set<String> componentDiscriminators = serviceInstanceComponentDiscriminators
                                .get(serviceInstanceResouceTypeKey);
                        ChannelRevision channelRevision = null;
                        // Yesterday's account statement is what decides which channel revision
                        // prices the subscription.
                        Date previousDate = DateUtils.minusOneDay(dateTimeService.getCurrentDate());
                        AccountStatement accountStatement = billingAdminService.getAccountStatement(
                                subscription.getTenant(), previousDate);
                        if (accountStatement == null) {
                            logger.debug("###No account statement found for tenant : " + subscription.getTenant().getId()
                                    + ". Probably tenant is created today. Returning...");
                            // Only this record is skipped; the loop continues with the next one.
                            continue;
                        }
                        // The bounds are strict. For a period running from day 1 to day 30,
                        // activation on day 15 uses the revision as of day 15. Activation on day
                        // 1, day 30 or outside the period uses the current revision.
                        if (subscription.getActivationDate().before(accountStatement.getBillingPeriodEndDate())
                                && subscription.getActivationDate()
                                        .after(accountStatement.getBillingPeriodStartDate())) {
                            channelRevision = channelService.getChannelRevision(user.getTenant().getSourceChannel(),
                                    subscription.getActivationDate(), true);
                        } else {
                            channelRevision = channelService
                                    .getCurrentChannelRevision(user.getTenant().getSourceChannel(), true);
                        }
                        // Same test as componentDiscriminators being null, because that value was
                        // read from the same map under the same key.
                        if (serviceInstanceComponentDiscriminators.get(serviceInstanceResouceTypeKey) == null) {
                            componentDiscriminators = getResourceTypeDiscrimintors(resourceTypeName, serviceInstanceUuid);
                            serviceInstanceComponentDiscriminators.put(serviceInstanceResouceTypeKey,
                                    componentDiscriminators);
                        }
                        // The bundle is looked up in the revision's map. When the revision does
                        // not carry the bundle, isValidBundle stays true and the subscription is
                        // not changed.
                        ProductBundleRevision productBundleRevision = channelRevision.getProductBundleRevisionsMap()
                                .get(subscription.getProductBundle());
                        // Every cached discriminator name gets an entry, with null as its value
                        // when the record lacks that attribute.
                        Map<String, String> usageDataComponentDiscriminator = getComponentDiscrimintorNameValueMap(
                                usageData, componentDiscriminators);
                        boolean isValidBundle = true;
                        if (productBundleRevision != null) {
                            isValidBundle = productBundleService.isValidBundleForGivenDiscriminators(
                                    productBundleRevision.getProvisioningConstraints(),
                                    usageDataComponentDiscriminator);
                        } else {
                            logger.debug("Product bundle was not found for subscription" + subscription.getId());
                        }
                        // The usage no longer matches the bundle's provisioning constraints. Any
                        // active handle is terminated and a new utility subscription takes over
                        // the resource, copying the old configuration. The old subscription's own
                        // state is not changed here.
                        if (!isValidBundle) {
                            SubscriptionHandle activeSubscriptionHandle = subscription.getActiveHandle();
                            logger.debug("####Change Resource was found for subscription id: " + subscription.getId()
                                    + " For Usage:" + usageDataComponentDiscriminator);
                            if (activeSubscriptionHandle != null) {
                                activeSubscriptionHandle.setDeactivatedBy(actorService.getActor());
                                activeSubscriptionHandle.setDeactivatedAt(dateTimeService.getCurrentDate());
                                activeSubscriptionHandle.setState(SubscriptionHandle.State.TERMINATED);
                            }
                            createUtilitySubscription(usageData, resourceHandle, resourceTypeName, serviceInstanceUuid,
                                    user, NotificationHeader.SUBSCRIPTION_CHANGED, subscription);
                        }
                    }
                }
            } catch (Exception e) {
                // The record is logged, then the error is wrapped and rethrown to the caller,
                // which ends the batch.
                logger.error("Error in Subscription Mapping for usagedata:" + usageData + "\n", e);
                throw new SubscriptionMapperException("#### Caught Exceptionwhile Subscription Mapping for usagedata:"
                        + usageData, e);
            }
        }
    }

    /**
     * Terminates every ACTIVE or PROVISIONING handle, then decides from the subscription state and
     * its termination date whether usage still arriving for the resource needs a new utility
     * subscription.
     */
    private void handleCanceledAndExpiredSubscription(UsageData usageData, String resourceHandle,
            String resourceTypeName, String serviceInstanceUuid, Subscription subscription, User user) {
        for (SubscriptionHandle subscriptionHandle : subscription.getSubscriptionHandles()) {
            if (subscriptionHandle.getState().equals(SubscriptionHandle.State.ACTIVE)
                    || subscriptionHandle.getState().equals(SubscriptionHandle.State.PROVISIONING)) {
                subscriptionHandle.setDeactivatedBy(actorService.getActor());
                subscriptionHandle.setDeactivatedAt(dateTimeService.getCurrentDate());
                subscriptionHandle.setState(SubscriptionHandle.State.TERMINATED);
            }
        }

        // Handle terminations are saved before the statement lookup, so they persist even when the
        // method returns early below.
        subscriptionService.updateSubscription(subscription);
        boolean createUtility = false;
        Date previousDate = DateUtils.minusOneDay(dateTimeService.getCurrentDate());
        if (subscription.getState().equals(Subscription.State.EXPIRED)) {
            AccountStatement previousAccountStatement = billingAdminService.getAccountStatement(
                    subscription.getTenant(), previousDate);
            // As in the main loop, without a statement for yesterday this usage record is skipped.
            if (previousAccountStatement == null) {
                logger.debug("###No account statement found for tenant : " + subscription.getTenant().getId()
                        + ". Probably tenant is created today. Returning...");
                return;
            }
            // Utility subscription is needed unless termination fell strictly inside the previous
            // statement's period; a termination on either boundary date also creates one. A missing
            // termination date here raises an exception that the caller rethrows.
            if (!subscription.getTerminationDate().after(previousAccountStatement.getBillingPeriodStartDate())
                    || !subscription.getTerminationDate().before(previousAccountStatement.getBillingPeriodEndDate())) {
                createUtility = true;
            }
        } else if (subscription.getState().equals(Subscription.State.CANCELED)
                && (subscription.getTerminationDate() == null || (!DateUtils.isSameDay(previousDate,
                        subscription.getTerminationDate())))) {
            createUtility = true;
        }
        if (createUtility) {
            logger.debug("#### Creating utility Subscription as subscription was terminated/canceled but usage got reported. This may happen in case of resource destroy failed or recovered");
            createUtilitySubscription(usageData, resourceHandle, resourceTypeName, serviceInstanceUuid, user,
                    NotificationHeader.UTILITY_SUBSCRIPTION_CREATION, subscription);
            // The old subscription is saved a second time after the utility subscription has been
            // created.
            subscriptionService.updateSubscription(subscription);
        }
    }

    /**
     * When the newest handle is TERMINATED, asks the instance's connector whether the resource is
     * still valid. If it is, the handle is reactivated and its deactivation data cleared, and a
     * NEW subscription is activated.
     */
    private void attachedResourceBackToSubscriptionIfNeeded(Subscription subscription) {
        // the handle with the highest id is the most recent one
        SubscriptionHandle lastSubscriptionHandle = null;
        for (SubscriptionHandle handle : subscription.getSubscriptionHandles()) {
            // Ids are compared numerically, and on equal ids the handle met first is kept.
            if (lastSubscriptionHandle == null || lastSubscriptionHandle.getId() < handle.getId()) {
                lastSubscriptionHandle = handle;
            }
        }
        if (lastSubscriptionHandle != null
                && lastSubscriptionHandle.getState().equals(SubscriptionHandle.State.TERMINATED)) {
            // The connector management service returns the service instance by uuid, and it is
            // used here as the CloudConnector that exposes the lifecycle handler.
            CloudConnector cloudConnector = (CloudConnector) connectorManagementService
                    .getServiceInstance(subscription.getServiceInstance().getUuid());
            boolean isValidResource = false;
            logger.trace("###SPI Calling SubscriptionLifecycleHandler().validate(subscription) for instance:"
                    + cloudConnector.getServiceInstanceUUID() + " subscription:" + subscription.getParam());
            try {
                isValidResource = cloudConnector.getSubscriptionLifecycleHandler().validate(subscription);
            } catch (Exception e) {
                logger.error("###Errored Occured In Subscription Handler for call SubscriptionLifecycleHandler().validate(subscription) subscription id:"
                        + subscription.getId());
                return;
            }
            logger.trace("###SPI Called SubscriptionLifecycleHandler().validate(subscription) for instance:"
                    + cloudConnector.getServiceInstanceUUID() + " subscription:" + subscription.getParam());
            if (isValidResource) {
                if (lastSubscriptionHandle.getState().equals(SubscriptionHandle.State.TERMINATED)) {
                    lastSubscriptionHandle.setState(SubscriptionHandle.State.ACTIVE);
                    // Only a NEW subscription is switched to ACTIVE and passed to activation
                    // handling; other states keep their state.
                    if (subscription.getState().equals(Subscription.State.NEW)) {
                        subscription.setState(Subscription.State.ACTIVE);
                        subscription.setActivationDate(new Date());
                        subscriptionService.handleSubscriptionActivation(subscription);
                    }
                }
                // Clearing these makes the reopened handle carry no trace of its earlier
                // termination.
                lastSubscriptionHandle.setDeactivatedAt(null);
                lastSubscriptionHandle.setDeactivatedBy(null);
                subscriptionService.updateSubscription(subscription);
            }
        }
    }

    /**
     * Does nothing for tenants in state NEW or TERMINATED. Otherwise it creates, activates and
     * persists a subscription bound to the reported handle and publishes the requested event.
     */
    private void createUtilitySubscription(UsageData usageData, String resourceHandle, String resourceTypeName,
            String serviceInstanceUuid, User user, NotificationHeader notificationHeader, Subscription oldSubscription) {
        if (!user.getTenant().getState().equals(Tenant.State.NEW)
                && !user.getTenant().getState().equals(Tenant.State.TERMINATED)) {
            // With an old subscription, both its raw configuration string and its configuration
            // map carry over. Without one, the string is null and the map is empty.
            String configurationData = oldSubscription == null ? null : oldSubscription.getConfigurationData();
            Map<String, String> configurationDataMap = (oldSubscription == null) ? new HashMap<String, String>()
                    : oldSubscription.getConfigurationMap();
            Subscription newUtilitysubscription = subscriptionService.createSubscription(user, null,
                    serviceInstanceUuid, resourceTypeName, false, false, null, configurationDataMap);
            newUtilitysubscription.setConfigurationData(configurationData);
            // The handle takes the instance uuid and resource type from the record itself, which
            // are the same values map passed in as parameters.
            SubscriptionHandle subscriptionHandle = new SubscriptionHandle(newUtilitysubscription, resourceHandle,
                    usageData.getServiceInstanceUuid(), usageData.getResourceType(), actorService.getActor());
            newUtilitysubscription.addHandle(subscriptionHandle);
            newUtilitysubscription.setState(Subscription.State.ACTIVE);
            newUtilitysubscription.setActivationDate(dateTimeService.getCurrentDate());
            // Only when nothing was inherited is the configuration built from the usage record's
            // discriminator attributes.
            if (newUtilitysubscription.getConfigurationData() == null) {
                Set<String> discrimintaorNames = new HashSet<String>();
                ServiceInstance serviceInstance = serviceInstanceDao.getServiceInstance(serviceInstanceUuid);
                if (serviceInstance != null) {
                    for (ServiceUsageType serviceUsageType : serviceInstance.getService().getServiceUsageTypes()) {
                        // Matches the service usage type whose name equals the record's usage
                        // type, for example "CPU".
                        if (serviceUsageType != null && serviceUsageType.getUsageTypeName().equals(usageData.getType())) {
                            for (ServiceDiscriminator serviceDiscriminator : serviceInstance.getService()
                                    .getServiceUsageTypeDiscriminator(serviceUsageType)) {
                                discrimintaorNames.add(serviceDiscriminator.getDiscriminatorName());
                            }
                            // Only the first matching usage type contributes discriminator names.
                            break;
                        }
                    }
                }
                JSONObject configurationDatas = new JSONObject();
                if (discrimintaorNames.size() > 0) {
                    for (String discriminator : discrimintaorNames) {
                        // Attributes the record lacks are left out. For example, discriminator
                        // "zone" with attribute value "z1" gives {"zone":"z1"}.
                        if (usageData.getAttribute(discriminator) != null) {
                            configurationDatas.put(discriminator, usageData.getAttribute(discriminator).getValue());
                        }
                    }
                }
                // When no usage type matches or no attribute is present, the configuration becomes
                // the empty JSON object "{}".
                newUtilitysubscription.setConfigurationData(configurationDatas.toString());
            }
            // The subscription is persisted before either event is published.
            subscriptionService.updateSubscription(newUtilitysubscription);
            if (NotificationHeader.UTILITY_SUBSCRIPTION_CREATION.equals(notificationHeader)) {
                context.publishEvent(new PortalEvent(newUtilitysubscription, actorService.getActor(),
                        new UtilitySubscriptionEvent(newUtilitysubscription.getId())));
            } else if (NotificationHeader.SUBSCRIPTION_CHANGED.equals(notificationHeader)) {
                // On this path the old subscription is never null, because map passes the
                // subscription whose bundle no longer fits.
                context.publishEvent(new PortalEvent(newUtilitysubscription, actorService.getActor(),
                        new SubscriptionChangeEvent(oldSubscription.getId(), newUtilitysubscription.getId())));
            }
        }
    }

    /**
     * Collects component names from every resource type of the instance's service whose name
     * equals the given one, ignoring case. The result is an empty set when none match.
     */
    private Set<String> getResourceTypeDiscrimintors(String resourceTypeName, String serviceInstanceUuid) {
        Set<String> componentDiscriminators = new HashSet<String>();
        // Looks the instance up with getInstanceByUUID, whereas createUtilitySubscription uses
        // getServiceInstance.
        ServiceInstance serviceInstance = serviceInstanceDao.getInstanceByUUID(serviceInstanceUuid);
        for (ServiceResourceType serviceResourceType : serviceInstance.getService().getServiceResourceTypes()) {
            if (serviceResourceType.getResourceTypeName().equalsIgnoreCase(resourceTypeName)) {
                List<ServiceResourceTypeGroupComponent> serviceResourceTypeGroupComponents = serviceResourceType
                        .getServiceResourceGroupsComponents();
                for (ServiceResourceTypeGroupComponent serviceResourceTypeGroupComponent : serviceResourceTypeGroupComponents) {
                    componentDiscriminators.add(serviceResourceTypeGroupComponent.getResourceComponentName());
                }
            }
        }
        return componentDiscriminators;
    }

    private Map<String, String> getComponentDiscrimintorNameValueMap(UsageData usageData,
            Set<String> componentDiscriminators) {
        Map<String, String> componentDiscriminatorMap = new HashMap<String, String>();
        // Names missing from the record still get an entry with a null value, so the constraint
        // check sees every discriminator.
        for (String componentDiscriminatorName : componentDiscriminators) {
            UsageAttribute ua = usageData.getAttribute(componentDiscriminatorName);
            componentDiscriminatorMap.put(componentDiscriminatorName, ua == null ? null : ua.getValue());
        }
        return componentDiscriminatorMap;
    }

    @Override
    public void preProcess() {
        // Emptied at the start of a batch so discriminator names cached in an earlier batch are
        // not reused.
        serviceInstanceComponentDiscriminators.clear();
    }

    @Override
    public void postProcess() {
        // Emptied again after the batch, so the cache holds no entries between batches.
        serviceInstanceComponentDiscriminators.clear();
    }
}
