/*
 * Finds the usage marker recorded for a service instance, optionally for one tenant, through an
 * HQL query assembled from the given arguments and run via findByQuery.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceUsageMarker;
import com.galvedex.model.Tenant;
import com.galvedex.persistence.ServiceInstanceUsageMarkerDAO;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Default implementation of ServiceInstanceUsageMarkerDAO
 */
@Repository("serviceInstanceUsageMarkerDAO")
public class ServiceInstanceUsageMarkerDAOImpl
        extends
        GenericHibernateDAO<ServiceInstanceUsageMarker>
        implements ServiceInstanceUsageMarkerDAO
{

    @SuppressWarnings("unchecked")
    @Override
    public ServiceInstanceUsageMarker find(ServiceInstance instance,
            Tenant tenant)
    {
        Map<String, Object> parameters = getConditionsTemplate();
        StringBuffer query = new StringBuffer();

        query.append(" FROM ServiceInstanceUsageMarker um");

        // A null instance short-circuits to null, and no query is run.
        if (instance == null)
        {
            return null;
        }

        parameters.put("serviceInstance", instance);
        query.append(" WHERE um.serviceInstance = :serviceInstance");

        // A null tenant leaves the tenant unconstrained, matching markers of every tenant for that
        // instance.
        if (tenant != null)
        {
            parameters.put("tenant", tenant);
            query.append(" AND um.tenant = :tenant");
        }

        List<ServiceInstanceUsageMarker> entities = findByQuery(
                query.toString(), parameters, null);

        // Returns the first of the unordered matches, or null when there are none.
        if (entities != null && entities.size() > 0)
        {
            return entities.get(0);
        }

        return null;
    }

}
