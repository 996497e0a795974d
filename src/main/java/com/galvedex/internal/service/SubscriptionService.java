package com.galvedex.internal.service;

import com.galvedex.model.ProductBundle;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.service.exceptions.ProvisionResourceFailedException;
import com.galvedex.service.exceptions.SubscriptionStateChangeFailedException;
import com.galvedex.usage.model.BillingPeriodDates;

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

    public void terminateSubscription(Subscription subscription, boolean destroyResource);

    public Subscription locateSubscriptionByParam(String param, boolean withCharges);

    public Subscription locateSubscriptionByResourceHandle(String resourceHandle, String serviceInstanceUuid,
            String resourceTypeName);

    public List<Subscription> getBillableSubscriptions(User user, Date theInvoiceDate, Date prevInvoiceDay);

    public List<Subscription> getBillableSubscriptions(Tenant tenant, Date theInvoiceDate, Date prevInvoiceDay);

    public Subscription createSubscription(User user, ProductBundle productBundle, String serviceInstanceUuid,
            String resourceTypeName, boolean isProvisioned, boolean enableWorkflow,
            com.pelvaro.cpbm.access.Subscription proxySubscription, Map<String, String> configurationMap);

    public boolean activateSubscription(Subscription subscription);

    /**
     * Provisions the subscription's resource through its service instance's connector; returns the
     * resource handle.
     */
    public String provisionResource(Subscription subscription) throws ProvisionResourceFailedException;

    public List<Subscription> getSubscriptionsDueForRenewal(Tenant tenant, BillingPeriodDates billingPeriodDates,
            int page, int perPage);

    public List<Subscription> findAllSubscriptionsByState(Tenant tenant, User user, ServiceInstance serviceInstance,
            ProductBundle productBundle, int page, int perPage, Subscription.State state);

    public void cancelSubscription(Subscription subscription) throws SubscriptionStateChangeFailedException;

    public void handleSubscriptionActivation(Subscription subscription);

    public boolean isInCurrentSession(Subscription subscription);

}
