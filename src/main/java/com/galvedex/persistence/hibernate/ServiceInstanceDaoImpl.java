/*
 * Queries ServiceInstance entities by owning service id, uuid, category and type, mixing
 * hand-built criteria with HQL run through findByQuery. Criteria-based methods start from
 * buildCriteria with no conditions and add restrictions or projections directly, while the HQL
 * methods bind named parameters through a map.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Service;
import com.galvedex.model.ServiceInstance;
import com.galvedex.persistence.ServiceInstanceDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository("serviceInstanceDao")
public class ServiceInstanceDaoImpl extends GenericHibernateDAO<ServiceInstance> implements ServiceInstanceDao {

	@SuppressWarnings("unchecked")
	@Override
	public List<String> getServiceInstanceUUID(Long serviceId) {
		final Criteria criteria = buildCriteria();
		// Restricts on the id of the associated service; the distinct projection returns each uuid
		// once as a String rather than whole entities.
		criteria.add(Restrictions.eq("service.id", serviceId));
        criteria.setProjection( Projections.distinct(Projections.property("uuid") ) );
        List<String> uuids = criteria.list();
        return uuids;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ServiceInstance> getAllServiceInstance(Long serviceID) {
		final Criteria criteria = buildCriteria();
		criteria.add(Restrictions.eq("service.id", serviceID));
		// DISTINCT_ROOT_ENTITY removes repeated instances that joined rows would otherwise produce
		// in the result list.
		criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
		return criteria.list();
	}

	@Override
	public ServiceInstance getServiceInstance(String instanceUUID) {
		final Map<String, Object> conditions = getConditionsTemplate();
		// The uuid key has no operator suffix, so it is an equality; several matches make
		// uniqueResult throw.
		conditions.put("uuid", instanceUUID);
        return findDistinctByCriteria(conditions);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Long getInstanceId(String serviceInstanceUuid) {
		final Criteria criteria = buildCriteria();
		criteria.add(Restrictions.eq("uuid", serviceInstanceUuid));
        criteria.setProjection( Projections.distinct( Projections.property("id") ) );
		criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        List<Long> serviceUUIDList = criteria.list();
        // Only the first id of the list is returned; no match gives null.
        if(CollectionUtils.isNotEmpty(serviceUUIDList)){
        	return serviceUUIDList.get(0);
        }
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<ServiceInstance> getAllServiceInstances() {
		return findByQuery("from ServiceInstance", null, null);
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	public List<ServiceInstance> getAllServiceInstances(String category, String type) {
		Map<String, Object> conditions = new HashMap<String, Object>();
		StringBuilder query;
		query = new StringBuilder("from ServiceInstance ");
		boolean addedWhere = false;

		// Builds the where clause piecewise: category "db" and type "sql" give from
		// ServiceInstance WHERE service.category = :category AND service.type = :type; blank
		// values add nothing, so both blank lists every instance.
		if (StringUtils.isNotBlank(category)){
			query.append(" WHERE ");
			addedWhere = true;
			query.append(" service.category = :category");
			conditions.put("category", category);
		}
		if (StringUtils.isNotBlank(type)){
			if (addedWhere){
				query.append(" AND ");
			}
			else {
				query.append(" WHERE ");
			}
			query.append(" service.type = :type");
			conditions.put("type", type);
		}
		List<ServiceInstance> instanceList = findByQuery(query.toString(), conditions, null);
		return instanceList;
	}

	@Override
	public Long getServiceInstanceCount(Long serviceID) {
		HashMap<String, Object> condition = new HashMap<String, Object>();
		condition.put("serviceID", serviceID);
		// Counts by loading every matching instance and taking the list size, rather than running
		// a count query.
		List<ServiceInstance> instancelist = findByQuery("from ServiceInstance where service.id=:serviceID",condition, null);
		return (long) instancelist.size();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ServiceInstance> getServiceInstanceByType(String type) {
		HashMap<String, Object> condition = new HashMap<String, Object>();
		condition.put("type", type);
		// Selects instances whose service id appears in the subquery of services with the given
		// type.
		List<ServiceInstance> instanceList = findByQuery("from ServiceInstance where service.id in (select id from Service where  type=:type)", condition, null);
		return instanceList;
	}

	@SuppressWarnings("unchecked")
	@Override
	public ServiceInstance getInstanceByUUID(String instanceUUID){
		HashMap<String, Object> condition = new HashMap<String, Object>();
		condition.put("uuid", instanceUUID);
		List<ServiceInstance> instanceList = findByQuery("from ServiceInstance where uuid=:uuid", condition, null);
		// Returns an instance only when exactly one matches; none or several give null.
		if(instanceList != null && instanceList.size() == 1){
			return instanceList.get(0);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ServiceInstance> getAllServiceInstances(Service service) {
		Map<String, Object> condition = new HashMap<String, Object>();
		// service must be non-null, since its id is read for the binding.
		condition.put("serviceID", service.getId());
		List<ServiceInstance> instances = findByQuery("from ServiceInstance where service.id=:serviceID", condition, null);
		return instances;
	}
}
