/*
 * Finds the usage marker for one service instance and tenant pair; all other operations come from
 * the generic DAO.
 */
package com.galvedex.persistence;

import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceUsageMarker;
import com.galvedex.model.Tenant;

/**
 * ServiceInstance Tenant usage marker DAO
 */
public interface ServiceInstanceUsageMarkerDAO extends GenericDAO<ServiceInstanceUsageMarker>{

    ServiceInstanceUsageMarker find(ServiceInstance serviceInstance, Tenant tenant);

}
