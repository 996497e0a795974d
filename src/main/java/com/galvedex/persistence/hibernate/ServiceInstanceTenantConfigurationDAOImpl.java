/*
 * Finds the tenant configuration row for a service instance, optionally narrowed to one tenant, by
 * building HQL and running it through findByQuery.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceTenantConfiguration;
import com.galvedex.model.Tenant;
import com.galvedex.persistence.ServiceInstanceTenantConfigurationDAO;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Default ServiceInstanceTenantConfigurationDAO implementation 
 */
@Repository("serviceInstanceTenantConfigurationDAO")
public class ServiceInstanceTenantConfigurationDAOImpl
        extends GenericHibernateDAO<ServiceInstanceTenantConfiguration>
        implements ServiceInstanceTenantConfigurationDAO
{

    @SuppressWarnings("unchecked")
    @Override
    public ServiceInstanceTenantConfiguration find(ServiceInstance instance,
            Tenant tenant)
    {
        Map<String, Object> parameters = getConditionsTemplate();
        StringBuffer query = new StringBuffer();

        query.append(" FROM ServiceInstanceTenantConfiguration siac");

        // A null instance returns null before any query runs.
        if (instance == null)
        {
            return null;
        }

        parameters.put("serviceInstance", instance);
        query.append(" WHERE siac.serviceInstance = :serviceInstance");

        // Without a tenant the query matches the instance across all tenants.
        if (tenant != null)
        {
            parameters.put("tenant", tenant);
            query.append(" AND siac.tenant = :tenant");
        }

        List<ServiceInstanceTenantConfiguration> entities = findByQuery(
                query.toString(), parameters, null);
        
        // Only the first match is returned, and with no ordering which of several comes first is
        // left to the database; no match gives null.
        if (entities != null && entities.size() > 0)
        {
            return entities.get(0);
        }
        
        return null;
    }

}
