/*
 * Reads ServiceInstanceConfig rows for a service instance, either all of them by instance id or
 * those of one configurer target. The target lookup can be narrowed to one name and paged or
 * ordered by search parameters.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceConfig;
import com.galvedex.model.ServiceInstanceConfigurer;
import com.galvedex.persistence.ServiceInstanceConfigurationDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("serviceInstanceConfigurationDAO")
public class ServiceInstanceConfigurationDAOImpl extends GenericHibernateDAO<ServiceInstanceConfig> implements ServiceInstanceConfigurationDAO {

    @Override
    public List<ServiceInstanceConfig> getServiceInstanceConfiguration(Long serviceInstanceId) {
        Map<String, Object> conditions = getConditionsTemplate();
        // Filters on the related instance's id instead of an instance object.
        conditions.put("serviceInstance.id", serviceInstanceId);
        return findByCriteria(null, conditions);
    }

    @Override
    public List<ServiceInstanceConfig> findByTargetTypeId(ServiceInstanceConfigurer target, ServiceInstance serviceInstance) {
        // Passes a null name and null params, so every row for the target and instance is
        // returned.
        return findByTargetTypeIdAndName(null, target, serviceInstance, null);
    }

    @Override
    public List<ServiceInstanceConfig> findByTargetTypeIdAndName(String name, ServiceInstanceConfigurer target,
            ServiceInstance serviceInstance, SearchParams params) {
        Map<String, Object> conditions = getConditionsTemplate();
        // The target is an "any" mapping, so equality compares both its type and its id column.
        conditions.put("serviceInstanceConfigurer", target);
        conditions.put("serviceInstance", serviceInstance);
        // A null name adds no name condition.
        if (name != null) {
            conditions.put("name", name);
        }
        return findByCriteria(params, conditions);
    }
}
