package com.galvedex.service;

import java.util.List;

import com.galvedex.model.DepositRecord;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceTenantConfiguration;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantHandle;
import com.galvedex.model.User;
import com.galvedex.service.UserService.Handle;
import com.galvedex.service.exceptions.TenantStateChangeFailedException;
import com.pelvaro.cpbm.platform.spi.BaseConnector;

/**
 * Looks up and changes tenants, their deposits and their handles on service instances.
 */
public interface TenantService {

    Tenant get(String tenantParam);

    Tenant getSystemTenant();

    /**
     * Handle is UserService.Handle, whose ROOT and PORTAL carry the fixed ids 1 and 2.
     */
    User getSystemUser(Handle handle);

    /**
     * value is typed Object, so nothing here checks its type against param.
     */
    Tenant getTenantByParam(String param, Object value, boolean includeRemoved);

    boolean isInCurrentSession(Tenant tenant);

    void update(Tenant tenant);

    /**
     * Moves the tenant to the named Tenant.State; cause is a TenantChange.StateChangeCause name or null.
     */
    void changeState(String tenantUuid, String state, String cause, String memo)
            throws TenantStateChangeFailedException;

    /**
     * Returns null when the tenant has no deposit recorded.
     */
    DepositRecord getDepositRecordByTenant(Tenant tenant);

    void recordDeposit(Tenant tenant, DepositRecord depositRecord);

    boolean isAllowedToAddUser(Tenant tenant);

    List<ServiceInstance> getEnabledCSInstances(Tenant tenant);

    /**
     * Returns the platform BaseConnector objects, not the ServiceInstance rows that
     * getEnabledCSInstances returns.
     */
    List<BaseConnector> getEnabledConnectors(Tenant tenant);

    ServiceInstanceTenantConfiguration getServiceInstanceTenantConfiguration(Tenant tenant,
            String serviceInstanceUuid);

    /**
     * Returns null when the tenant has no handle on the instance.
     */
    TenantHandle getTenantHandle(String tenantUuid, String serviceInstanceUuid);

    /**
     * Kept apart from getTenantHandle, which returns null when the tenant has no handle on the
     * instance.
     */
    TenantHandle getLatestTenantHandle(String tenantUuid, String serviceInstanceUuid);

    /**
     * Adds one handle and removes the other, which may be null; returns the saved tenant.
     */
    Tenant updateTenantHandles(String tenantUuid, TenantHandle handleToAdd, TenantHandle handleToDelete);
}
