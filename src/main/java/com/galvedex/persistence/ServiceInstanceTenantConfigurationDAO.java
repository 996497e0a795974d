/*
 * Adds a lookup of the configuration record for one service instance and tenant pair to the
 * generic data operations.
 */
package com.galvedex.persistence;

import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceTenantConfiguration;
import com.galvedex.model.Tenant;

/**
 * ServiceInstance Tenant Configuration DAO
 */
public interface ServiceInstanceTenantConfigurationDAO extends GenericDAO<ServiceInstanceTenantConfiguration> {

    ServiceInstanceTenantConfiguration find(ServiceInstance serviceInstance, Tenant tenant);

}
