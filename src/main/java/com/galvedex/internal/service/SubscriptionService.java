/*
 * Declares the subscription lifecycle (create, provision, reconfigure, activate, cancel,
 * terminate) and its queries. It works in two model forms: the imported portal Subscription and
 * the fully qualified com.pelvaro.cpbm.access.Subscription, whose methods take a Spring
 * BindingResult. Many overloads differ only in a Tenant or User first argument, so a bare null
 * there is ambiguous in Java and needs a cast.
 */
package com.galvedex.internal.service;

import com.galvedex.model.ProductBundle;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.service.exceptions.ProvisionReconfigureFailedException;
import com.galvedex.service.exceptions.ProvisionResourceFailedException;
import com.galvedex.service.exceptions.SubscriptionStateChangeFailedException;
import com.galvedex.usage.model.BillingPeriodDates;
import org.springframework.validation.BindingResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Creates, finds and changes the state of subscriptions.
 */
public interface SubscriptionService {

    public List<Subscription> getSubscriptions(Tenant tenant);

    public List<Subscription> getSubscriptions(User user, Subscription.State state, Integer page, Integer perPage);

    public void updateSubscription(Subscription subscription);

    /**
     * Mirrors terminate(String, boolean) below, which names the subscription by uuid instead of
     * passing the object.
     */
    public void terminateSubscription(Subscription subscription, boolean destroyResource);

    /**
     * withCharges is a flag on the lookup. The other single-subscription lookups are get, by uuid,
     * and locateSubscriptionById, by Long.
     */
    public Subscription locateSubscriptionByParam(String param, boolean withCharges);

    /**
     * Identifies a subscription by three values together: resource handle, service instance uuid
     * and resource type name.
     */
    public Subscription locateSubscriptionByResourceHandle(String resourceHandle, String serviceInstanceUuid,
            String resourceTypeName);

    /**
     * Both billable overloads take the invoice date followed by the previous invoice day. Swapping
     * them still compiles, since both are Date.
     */
    public List<Subscription> getBillableSubscriptions(User user, Date theInvoiceDate, Date prevInvoiceDay);

    public List<Subscription> getBillableSubscriptions(Tenant tenant, Date theInvoiceDate, Date prevInvoiceDay);

    /**
     * The proxy type is written fully qualified because its simple name clashes with the imported
     * model Subscription. isProvisioned and enableWorkflow are adjacent booleans, so their order
     * must be kept.
     */
    public Subscription createSubscription(User user, ProductBundle productBundle, String serviceInstanceUuid,
            String resourceTypeName, boolean isProvisioned, boolean enableWorkflow,
            com.pelvaro.cpbm.access.Subscription proxySubscription, Map<String, String> configurationMap);

    /**
     * Reports activation as a boolean rather than through a declared exception.
     */
    public boolean activateSubscription(Subscription subscription);

    /**
     * Holds the subscription's charges on the payment gateway when the tenant's account type asks
     * for a pre-authorization; a refused one cancels the subscription.
     */
    public void preAuthSubscription(Subscription subscription);

    /**
     * Provisions the subscription's resource through its service instance's connector; returns the
     * resource handle.
     */
    public String provisionResource(Subscription subscription) throws ProvisionResourceFailedException;

    /**
     * Pages with primitive int here, unlike the boxed Integer page arguments of getSubscriptions.
     */
    public List<Subscription> getSubscriptionsDueForRenewal(Tenant tenant, BillingPeriodDates billingPeriodDates,
            int page, int perPage);

    /**
     * Takes tenant, user, service instance and bundle filters, then paging, with the state last.
     */
    public List<Subscription> findAllSubscriptionsByState(Tenant tenant, User user, ServiceInstance serviceInstance,
            ProductBundle productBundle, int page, int perPage, Subscription.State state);

    /**
     * Both cancel methods declare the checked SubscriptionStateChangeFailedException.
     */
    public void cancelSubscription(Subscription subscription) throws SubscriptionStateChangeFailedException;

    public void handleSubscriptionActivation(Subscription subscription);

    public boolean isInCurrentSession(Subscription subscription);

    List<Subscription> getSubscriptions(Tenant tenant, Integer page, Integer perPage);

    List<Subscription> getSubscriptions(Tenant tenant, Subscription.State state, Integer page, Integer perPage);

    Subscription get(String uuid);

    List<Subscription> getSubscriptionRateCardEntitlements(Tenant tenant, List<Subscription> subscriptions);

    List<Subscription> list(Subscription.State state, String tenantUuid, String userUuid, String productBundleId, int page, int perPage, String orderBy, boolean isAscending);

    int count(Subscription.State state, String tenantUuid, String userUuid, String productBundleId);

    List<Subscription> getSubscriptions(User user, Integer page, Integer perPage);

    /**
     * The count overloads take the same arguments as these list overloads, paging included. The
     * service instance and bundle are passed as Long values here.
     */
    List<Subscription> getSubscriptions(Tenant tenant, Subscription.State state, Long serviceInstance, Long productBundle, Integer page, Integer perPage);

    int getSubscriptionCount(Tenant tenant, Subscription.State state, Long serviceInstance, Long productBundle, Integer page, Integer perPage);

    List<Subscription> getSubscriptions(User user, Subscription.State state, Long serviceInstance, Long productBundle, Integer page, Integer perPage);

    int getSubscriptionCount(User user, Subscription.State state, Long serviceInstance, Long productBundle, Integer page, Integer perPage);

    Subscription locateSubscriptionById(Long Id);

    int getCountByUser(User user);

    int getCountByTenant(Tenant tenant);

    int getCountByState(Tenant tenant, User user, ServiceInstance serviceInstance, Subscription.State state);

    String getResourceType(String serviceUuid, String usageTypeName);

    boolean isCurrentSubscriptionValid(Subscription currentSubscription, ProductBundle productBundle);

    /**
     * Like provisionResource, returns a String and declares ProvisionResourceFailedException.
     */
    String updateResource(Subscription subscription) throws ProvisionResourceFailedException;

    void forceCancelSubscription(Subscription subscription) throws SubscriptionStateChangeFailedException;

    void terminate(String uuid, boolean destroyResource);

    /**
     * All seven parameters are Strings, so the compiler cannot catch an argument swap.
     * configurationData comes first and the two subscription ids come last.
     */
    Subscription reconfigure(String configurationData, String serviceInstanceUuid, String resourceType, String filters, String context, String sourceSubscriptionId, String destinationSubscriptionId) throws ProvisionResourceFailedException;

    Subscription provision(String subscriptionId, String resourceType) throws ProvisionResourceFailedException;

    /**
     * Declares no checked exception and takes a BindingResult to record errors in.
     */
    Subscription create(User user, String productBundleId, boolean isProvision, String configurationData, String serviceInstanceUuid, String resourceType, String filters, String context, com.pelvaro.cpbm.access.Subscription subscription, BindingResult result);

    void updateSubscription(com.pelvaro.cpbm.access.Subscription proxySubscription, BindingResult errors);

    /**
     * Proxy-form counterpart of isCurrentSubscriptionValid above, with a BindingResult added.
     */
    boolean isCurrentSubscriptionValid(com.pelvaro.cpbm.access.Subscription proxySubscription, ProductBundle productBundle, BindingResult errors);

    /**
     * The only method that declares ProvisionReconfigureFailedException. subscriptionAction is
     * typed as a concrete ArrayList, so other List implementations cannot be passed.
     */
    Subscription provisionOrReconfigureSubscription(com.pelvaro.cpbm.access.Subscription subscription, BindingResult result, boolean isProvision, String serviceInstaceUuid, String resourceType, String subscriptionId, String newSubscriptionId, String productBundleId, User user, Map<String, String> configurationMap, ArrayList<String> subscriptionAction) throws ProvisionResourceFailedException, ProvisionReconfigureFailedException;
}
