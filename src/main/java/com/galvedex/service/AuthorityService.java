/*
 * Declares lookups of Authority records by name, by owning service, by security scope or for a
 * profile, and a save; findByAuthority and findAuthorityBy both take just a name string.
 */
package com.galvedex.service;

import com.galvedex.model.Authority;
import com.galvedex.model.Profile;
import com.galvedex.model.SecurityContextScope;

import java.util.Collection;
import java.util.List;

/**
 * Finds and stores the security authorities (roles).
 */
public interface AuthorityService {

    Authority findByAuthority(String authority);

    Authority save(Authority authority);

    List<Authority> findByService(com.galvedex.model.Service service);

    Authority findAuthorityBy(String authorityName);

    List<Authority> findByScope(SecurityContextScope.Scope type);

    Collection<Authority> getAllApplicableAuthorities(Profile profile);

    List<Authority> getAllAuthorities();
}
