package com.galvedex.persistence;

import com.galvedex.model.Service;
import com.galvedex.model.ServiceInstance;

import java.util.List;

/**
 * DAO interface definition for {@link ServiceInstance}.
 */
public interface ServiceInstanceDao extends GenericDAO<ServiceInstance> {

    /**
     * Only the uuids of the service's instances, for callers that need no loaded entities.
     */
    List<String> getServiceInstanceUUID(Long serviceId);

    List<ServiceInstance> getAllServiceInstance(Long serviceID);

    /**
     * Throws if more than one instance has the uuid; null when none has.
     */
    ServiceInstance getServiceInstance(String instanceUUID);

    /**
     * Null when no instance has the uuid.
     */
    Long getInstanceId(String serviceInstanceUuid);

    /**
     * Every instance of every service, with no filter and no paging.
     */
    List<ServiceInstance> getAllServiceInstances();

    /**
     * Instances whose service has the category and the type; a blank argument does not filter.
     */
    List<ServiceInstance> getAllServiceInstances(String category, String type);

    /**
     * The count is returned boxed.
     */
    Long getServiceInstanceCount(Long serviceID);

    /**
     * Instances of the services of this type (CLOUD or OSS).
     */
    List<ServiceInstance> getServiceInstanceByType(String type);

    /**
     * Null when the uuid matches no instance or more than one.
     */
    ServiceInstance getInstanceByUUID(String instanceUUID);

    /**
     * Takes the Service itself, where getAllServiceInstance takes its id.
     */
    List<ServiceInstance> getAllServiceInstances(Service service);
}
