/*
 * Looks up a subscription handle by resource handle and service instance, optionally narrowed by
 * resource type. It first asks for the single handle in an ACTIVE or PROVISIONING state. If none
 * is found, it drops the state filter and takes the first row of a query sorted by deactivation
 * time, newest first. Both queries share one condition map, so the fallback keeps every filter
 * except the state one.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.SubscriptionHandle;
import com.galvedex.persistence.SubscriptionHandleDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * DAO layer to manage SubscriptionHandles
 */

@Repository("subscriptionHandleDAO")
public class SubscriptionHandleDAOImpl extends GenericHibernateDAO<SubscriptionHandle> implements SubscriptionHandleDAO {

	@Override
	public SubscriptionHandle findByParam(String resourceHandle, String serviceInstanceUuid, String resourceTypeName) {
		Map<String, Object> conditions = getConditionsTemplate();
		SubscriptionHandle subscriptionHandle = null;
		conditions.put("resourceHandle", resourceHandle);
		conditions.put("serviceInstanceUuid", serviceInstanceUuid);
		// Fetch subscription handle which is ACTIVE or PROVISIONING
		SubscriptionHandle.State[] states = {SubscriptionHandle.State.ACTIVE, SubscriptionHandle.State.PROVISIONING};
		conditions.put("state_in", states);
		// A null type adds no type filter, so handles of any resource type match.
		if (resourceTypeName != null) {
			conditions.put("resourceTypeName", resourceTypeName);
		}
		subscriptionHandle = findDistinctByCriteria(conditions);

		// if subscription handle is null, find any handle with same resource handle..
		if (subscriptionHandle == null) {
			// Removing only the state key widens the search to handles in any state, still matched
			// on resource handle, service instance and type.
			conditions.remove("state_in");
			SearchParams searchParams = new SearchParams();

			// Take the most recently deactivated one first
			searchParams.setOrderBy("deactivatedAt", SearchParams.Order.DESC);
			List<SubscriptionHandle> subscriptionHandles = findByCriteria(searchParams, conditions);
			// A null or empty result leaves the handle null, and null is returned.
			if (subscriptionHandles != null && subscriptionHandles.size() > 0) {
				subscriptionHandle = subscriptionHandles.get(0);
			}
		}
		return subscriptionHandle;
	}
}
