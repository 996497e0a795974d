/*
 * Hibernate DAO that finds authorities by name, by security scope, by a set of scopes or by owning
 * service. Each method fills a conditions map from getConditionsTemplate and hands it to an
 * inherited criteria helper. The name lookup uses findDistinctByCriteria, and the list lookups use
 * findByCriteria with a default SearchParams, so no paging is set here.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Authority;
import com.galvedex.model.SecurityContextScope;
import com.galvedex.model.Service;
import com.galvedex.persistence.AuthorityDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("authorityDAO")
public class AuthorityDAOImpl extends GenericHibernateDAO<Authority> implements AuthorityDAO {

    @Override
    public Authority findByAuthority(String authority) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("authority", authority);
        return findDistinctByCriteria(conditions);
    }

    @Override
    public List<Authority> findByScope(SecurityContextScope.Scope scope) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("scope", scope);
        return findByCriteria(new SearchParams(), conditions);
    }

    @Override
    public List<Authority> findByScopes(Collection<SecurityContextScope.Scope> scopes) {
        // An empty IN list is not valid SQL.
        if (scopes == null || scopes.isEmpty()) {
            // A new mutable list is returned each time, so a null or empty collection gives an
            // empty list that the caller may add to, and no query runs.
            return new ArrayList<Authority>();
        }
        Map<String, Object> conditions = getConditionsTemplate();
        // The _in suffix on the key makes this a match against any of the listed scopes, and
        // toArray passes the scopes as an array.
        conditions.put("scope_in", scopes.toArray());
        return findByCriteria(new SearchParams(), conditions);
    }

    @Override
    public List<Authority> findByService(Service service) {
        Map<String, Object> conditions = getConditionsTemplate();
        // The service is matched on the property named cpbmService.
        conditions.put("cpbmService", service);
        return findByCriteria(new SearchParams(), conditions);
    }
}
