/*
 * Declares how profiles are read, created, saved, deleted and listed, with listings filtered by
 * SecurityContextScope.Scope. update and save both take the profile together with its authority
 * names as a String array.
 */
package com.galvedex.service;

import com.galvedex.model.Profile;
import com.galvedex.model.SecurityContextScope.Scope;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;

import java.util.Collection;
import java.util.List;

/**
 * Lists, finds and changes user profiles and their authorities.
 */
public interface ProfileService {

    Profile getProfile(Long id);

    void update(Profile profile, String[] authorityNames);

    Profile findProfileByName(String name);

    Collection<Profile> listAllProfiles(Scope scope);

    List<Profile> listValidProfiles(Tenant tenant, User user);

    Profile createProfile(Profile profile);

    void save(Profile profile, String[] authorityNames);

    void deleteProfile(Profile profile);

    void refresh(Profile profile);

    /**
     * This is a paged, sorted and filtered listing across several scopes, using int paging where
     * the other services use Integer.
     */
    Collection<Profile> listAllProfiles(Collection<Scope> scopes, String orderBy, boolean ascending, int page, int pageSize, String q);

    Collection<Profile> listAllProfilesOfClass(Scope scope);
}
