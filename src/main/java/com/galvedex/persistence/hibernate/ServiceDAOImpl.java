/*
 * Looks up Service rows by uuid, type, category, adapter reference, service name or enabled flag
 * through inherited criteria queries. Uuids and distinct categories are read with HQL projections.
 * getServiceId reuses getService, so both rely on one service per uuid.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Service;
import com.galvedex.persistence.ServiceDAO;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Repository;

@Repository("serviceDAO")
public class ServiceDAOImpl extends GenericHibernateDAO<Service> implements ServiceDAO {

    @Override
    public List<Service> getAllServices() {
        return findByCriteria(null, null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<String> getServiceUuids() {
        // Projects only the uuid column, so no Service entities are loaded.
        return (List<String>) findGenericObjectsByQuery("select s.uuid from Service s", null, null);
    }

    @Override
    public Long getServiceId(String serviceUuid) {
        Service service = getService(serviceUuid);
        // A missing service gives a null id rather than an exception.
        return service == null ? null : service.getId();
    }

    @Override
    public Service getService(String serviceUuid) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("uuid", serviceUuid);
        return findDistinctByCriteria(conditions);
    }

    @Override
    public List<Service> getServiceByType(String type) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("type", type);
        return findByCriteria(null, conditions);
    }

    @Override
    public List<Service> getAllServicesByCategory(String category) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("category", category);
        return findByCriteria(null, conditions);
    }

    @Override
    public List<Service> getAllEnabledServices(String category) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("enabled", Boolean.TRUE);
        // A null or blank category such as "  " adds no category filter, so every enabled service
        // is listed.
        if (StringUtils.isNotBlank(category)) {
            conditions.put("category", category);
        }
        return findByCriteria(null, conditions);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<String> getAllCategories(String type) {
        Map<String, Object> parameters = getConditionsTemplate();
        // Services without a category are skipped, and distinct with the order by yields each
        // category once, in sorted order.
        StringBuilder query = new StringBuilder("select distinct s.category from Service s where s.category is not null");
        // A blank type, like a blank category above, means no type filter.
        if (StringUtils.isNotBlank(type)) {
            query.append(" and s.type = :type");
            parameters.put("type", type);
        }
        query.append(" order by s.category");
        return (List<String>) findGenericObjectsByQuery(query.toString(), parameters, null);
    }

    @Override
    public List<Service> getServiceByAdapterReference(String adapterRef) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("adapterRef", adapterRef);
        return findByCriteria(null, conditions);
    }

    @Override
    public List<Service> getServiceByServiceName(String serviceName) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("serviceName", serviceName);
        return findByCriteria(null, conditions);
    }
}
