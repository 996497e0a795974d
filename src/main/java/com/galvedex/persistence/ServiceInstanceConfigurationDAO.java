package com.galvedex.persistence;

import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceConfig;
import com.galvedex.model.ServiceInstanceConfigurer;
import com.galvedex.portal.config.SearchParams;

import java.util.List;

/**
 * DAO interface definition for {@link ServiceInstanceConfig}.
 */
public interface ServiceInstanceConfigurationDAO extends GenericDAO<ServiceInstanceConfig> {

    /**
     * Every config of the instance, whatever it configures.
     */
    List<ServiceInstanceConfig> getServiceInstanceConfiguration(Long serviceInstanceId);

    /**
     * The configs of the instance set for this target (a service, account type or channel).
     */
    List<ServiceInstanceConfig> findByTargetTypeId(ServiceInstanceConfigurer target, ServiceInstance serviceInstance);

    /**
     * Like findByTargetTypeId, narrowed to one config name unless name is null.
     */
    List<ServiceInstanceConfig> findByTargetTypeIdAndName(String name, ServiceInstanceConfigurer target, ServiceInstance serviceInstance,
            SearchParams params);
}
