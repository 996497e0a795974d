/*
 * Declares two overloads of each operation, one keyed by a user and one by a tenant. Every one
 * names the service instance by uuid and reports its outcome as a boolean.
 */
package com.galvedex.internal.service;

import com.galvedex.model.Tenant;
import com.galvedex.model.User;

import java.util.Map;

/**
 * Registers tenants and users with the connectors of service instances.
 */
public interface ConnectorRegisterService {

    boolean enableService(User user, String serviceInstanceUuid);

    boolean setControls(User user, String serviceInstanceUuid);

    /**
     * Only the tenant form of enableService takes an account configuration, as string key/value
     * pairs.
     */
    boolean enableService(Tenant tenant, String serviceInstanceUuid, Map<String, String> accountConfig);

    boolean setControls(Tenant tenant, String serviceInstanceUuid);
}
