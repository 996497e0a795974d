package com.galvedex.persistence;

import com.galvedex.model.TenantHandle;

public interface TenantHandleDAO extends GenericDAO<TenantHandle> {

    /**
     * The live handle with the given plain handle on the service instance, or null.
     */
    TenantHandle findByHandle(String handle, String serviceInstanceUUID);

    /**
     * Takes the tenant id as a String, scoped to one service instance.
     */
    TenantHandle findByTenantId(String tenantid, String serviceInstanceUUID);
}
