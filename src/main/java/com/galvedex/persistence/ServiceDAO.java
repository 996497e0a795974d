package com.galvedex.persistence;

import com.galvedex.model.Service;

import java.util.List;

/**
 * DAO interface definition for {@link Service}.
 */
public interface ServiceDAO extends GenericDAO<Service> {

    List<Service> getAllServices();

    /**
     * Only the uuids, for callers that need no loaded services.
     */
    List<String> getServiceUuids();

    /**
     * Null when no service has the uuid.
     */
    Long getServiceId(String serviceUuid);

    /**
     * Null when no service has the uuid.
     */
    Service getService(String serviceUuid);

    /**
     * Services of this type (CLOUD or OSS).
     */
    List<Service> getServiceByType(String type);

    /**
     * Unlike getAllEnabledServices, no blank-category rule is stated here.
     */
    List<Service> getAllServicesByCategory(String category);

    /**
     * A blank category gives the enabled services of every category.
     */
    List<Service> getAllEnabledServices(String category);

    /**
     * The distinct categories of the services of this type, sorted; a blank type gives those of all
     * services.
     */
    List<String> getAllCategories(String type);

    /**
     * Returns a list, so several services can share one adapter reference.
     */
    List<Service> getServiceByAdapterReference(String adapterRef);

    /**
     * Returns a list, so one name can match several services.
     */
    List<Service> getServiceByServiceName(String serviceName);
}
