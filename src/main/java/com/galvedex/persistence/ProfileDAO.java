/*
 * Provides profile data access beyond the generic operations: lookup by name, and listings
 * filtered by security scope, where the fuller variant adds a pattern, an active-only filter,
 * paging and ordering.
 */
package com.galvedex.persistence;

import com.galvedex.model.Profile;
import com.galvedex.model.SecurityContextScope;

import java.util.Collection;
import java.util.List;

/**
 * DAO interface definition for {@link Profile}.
 * 
 */
public interface ProfileDAO extends GenericDAO<Profile> {
    Profile findByName(String name);
    List<Profile> listProfiles(SecurityContextScope.Scope maxScopeOfTypeProfile);
    Collection<Profile> listProfiles(Collection<SecurityContextScope.Scope> scopes, String pattern, boolean activeOnly, int offset, int max, String orderBy);
	List<Profile> listDefaultProfiles(SecurityContextScope.Scope providerScope);
}
