package com.pelvaro.cpbm.platform.spi;

/**
 * A connector of a CLOUD service: it also provisions subscriptions and describes its resources.
 */
public interface CloudConnector extends Connector {

    /**
     * Provisions, updates, validates and destroys this service's subscriptions.
     */
    SubscriptionLifecycleHandler getSubscriptionLifecycleHandler();

    /**
     * May be a DynamicResourceTypeMetadataRegistry when resource types vary per tenant.
     */
    MetadataRegistry getMetadataRegistry();
}
