/*
 * Persistence contract for SubscriptionHandle, adding one lookup by handle, service instance and
 * resource type name.
 */
package com.galvedex.persistence;

import com.galvedex.model.SubscriptionHandle;

public interface SubscriptionHandleDAO extends GenericDAO<SubscriptionHandle> {

    SubscriptionHandle findByParam(String resourceHandle, String serviceInstanceUuid, String resourceTypeName);
}
