/*
 * Reads authorities by their authority string, by one security scope or a collection of scopes, or
 * by the cloud service that contributes them.
 */
package com.galvedex.persistence;

import com.galvedex.model.Authority;
import com.galvedex.model.SecurityContextScope;
import com.galvedex.model.Service;

import java.util.Collection;
import java.util.List;

public interface AuthorityDAO extends GenericDAO<Authority> {

    Authority findByAuthority(String authority);

    List<Authority> findByScope(SecurityContextScope.Scope scope);

    List<Authority> findByScopes(Collection<SecurityContextScope.Scope> scopes);

    /**
     * The authorities the cloud service contributes.
     */
    List<Authority> findByService(Service service);
}
