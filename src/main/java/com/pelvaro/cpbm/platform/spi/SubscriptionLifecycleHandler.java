package com.pelvaro.cpbm.platform.spi;

import com.galvedex.model.Subscription;

/**
 * Connector calls that create, change, check and remove a subscription's resource.
 */
public interface SubscriptionLifecycleHandler {

    /**
     * Expected to add the resource's handle to the subscription.
     */
    void provision(Subscription subscription);

    /**
     * Applies the subscription's changes to its resource.
     */
    void update(Subscription subscription);

    /**
     * True while the subscription's resource still exists on the service.
     */
    boolean validate(Subscription subscription);

    /**
     * Removes the subscription's resource from the service.
     */
    void destroy(Subscription subscription);
}
