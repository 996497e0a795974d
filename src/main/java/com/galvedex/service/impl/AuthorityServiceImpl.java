/*
 * Looks up security authorities through the DAO and keeps an in-memory map from authority name to
 * entity, so repeated name lookups can skip the database. The map is filled with every authority
 * on the first call to findByAuthority or save. Later misses in findByAuthority are loaded one at
 * a time and added, and save writes the saved entity into the map. Lookups by scope, by service,
 * and by name through findAuthorityBy bypass the map and query the DAO every time.
 */
package com.galvedex.service.impl;

import com.galvedex.model.Authority;
import com.galvedex.model.Profile;
import com.galvedex.model.SecurityContextScope;
import com.galvedex.persistence.AuthorityDAO;
import com.galvedex.service.AuthorityService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("authorityService")
public class AuthorityServiceImpl implements AuthorityService {

    private static Logger logger = Logger.getLogger(AuthorityServiceImpl.class);

    /**
     * Stays null until intializeAuthorityCache first runs. After that, keys are authority names.
     */
    private Map<String, Authority> authorityCache = null;

    @Autowired
    private AuthorityDAO authorityScopeDAO;

    /**
     * Fills the map only once. After the first call the map is non-null and later calls do
     * nothing, so authorities that appear in the database afterwards reach the map only through
     * the miss path in findByAuthority or through save.
     */
    private void intializeAuthorityCache() {
        if (authorityCache == null) {
            authorityCache = new ConcurrentHashMap<String, Authority>();
            List<Authority> authorities = authorityScopeDAO.findAll(null);
            for (Authority authority : authorities) {
                authorityCache.put(authority.getAuthority(), authority);
            }
        }
    }

    @Override
    @Transactional
    public Authority findByAuthority(final String authority) {
        logger.debug("Inside method findByAuthority.");
        intializeAuthorityCache();
        if (authorityCache.containsKey(authority)) {
            return authorityCache.get(authority);
        }
        // On a miss the DAO is queried. A null result is not stored, so an unknown name reaches
        // the database on every call.
        Authority newAuthority = authorityScopeDAO.findByAuthority(authority);
        if (newAuthority != null) {
            authorityCache.put(authority, newAuthority);
        }
        return newAuthority;
    }

    @Transactional
    public List<Authority> findByScope(SecurityContextScope.Scope type) {
        logger.debug("Inside method findByType.");
        return authorityScopeDAO.findByScope(type);
    }

    @Transactional
    public Collection<Authority> getAllApplicableAuthorities(Profile profile) {
        logger.trace("Inside method getAllApplicableAuthorities");
        Collection<Authority> authorities = new ArrayList<Authority>();
        // Expands the profile's scope into its sub-scopes as SecurityContextScope defines them,
        // then fetches the authorities for all of those scopes in one DAO call and copies them
        // into a new list.
        Collection<SecurityContextScope.Scope> scopes = SecurityContextScope.getSubScopes(profile.getScope());
        authorities.addAll(authorityScopeDAO.findByScopes(scopes));
        return authorities;
    }

    @Transactional
    public List<Authority> getAllAuthorities() {
        return authorityScopeDAO.findAll(null);
    }

    @Override
    @Transactional
    public Authority save(final Authority authority) {
        // The entity is saved before the map is touched. If the map is still null, it is then
        // filled from the DAO before the saved entity is put in.
        Authority savedAuthority = authorityScopeDAO.save(authority);
        intializeAuthorityCache();
        // The key comes from the argument's name, but the value is the entity the DAO returned, so
        // later findByAuthority calls get the saved instance.
        authorityCache.put(authority.getAuthority(), savedAuthority);
        return savedAuthority;

    }

    @Override
    @Transactional
    public List<Authority> findByService(com.galvedex.model.Service service) {
        logger.trace("Inside method findByService.");
        return authorityScopeDAO.findByService(service);
    }

    @Override
    @Transactional
    public Authority findAuthorityBy(final String authorityName) {
        // Always queries the DAO and neither reads nor updates the cache, unlike findByAuthority.
        Authority newAuthority = authorityScopeDAO.findByAuthority(authorityName);
        return newAuthority;
    }

}
