/*
 * Looks up Profile entities by name, by scope and as defaults, and serves a paged, filtered list,
 * all through the criteria and HQL helpers of GenericHibernateDAO.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Profile;
import com.galvedex.model.SecurityContextScope;
import com.galvedex.persistence.ProfileDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("profileDAO")
public class ProfileDAOImpl extends GenericHibernateDAO<Profile> implements ProfileDAO 
{

	@Override
	@Transactional
	public Profile findByName(String name)
	{
		final Map<String, Object> conditions = getConditionsTemplate();
		// A key without an operator suffix means equality, and a name matching several rows makes
		// uniqueResult throw.
		conditions.put("name", name);
		
		return findDistinctByCriteria(conditions);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Profile> listProfiles(SecurityContextScope.Scope scope) 
	{
		String q = "from Profile where scope = :scope";
		Map<String, Object> params = getConditionsTemplate();
		params.put("scope", scope);
		return findByQuery(q, params, null);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Profile> listDefaultProfiles(SecurityContextScope.Scope scope) 
	{
		Map<String, Object> conditions = getConditionsTemplate();

		// With a null scope only defaultProfile is tested, so defaults of every scope are
		// returned.
		if(scope != null){
			conditions.put("scope", scope);
		}
		conditions.put("defaultProfile",Boolean.TRUE);
		return findByCriteria(null, conditions);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Collection<Profile> listProfiles(Collection<SecurityContextScope.Scope> scopes, String orderBy, boolean ascending, int page, int pageSize, String q) 
	{
		Map<String, Object> conditions = getConditionsTemplate();
		SearchParams params = new SearchParams();
		
		if (StringUtils.isNotBlank(orderBy))
			params.setOrderBy(orderBy, ascending ? SearchParams.Order.ASC : SearchParams.Order.DESC);
		
		// Pages are 1-based: page 3 with pageSize 20 gives start 40 and at most 20 rows; a zero
		// page or size returns everything.
		if (page > 0 && pageSize > 0) {
			params.setStart((page - 1) * pageSize);
			params.setMaxResults(pageSize);
		}
		
		if (StringUtils.isNotBlank(q))
			conditions.put("name_ilike", "%" + q + "%");
		
		if (scopes != null && scopes.size() > 0)
			conditions.put("scope_in", scopes.toArray());
		
		return findByCriteria(params, conditions);
	}

}
