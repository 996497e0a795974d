package com.galvedex.service;

import com.galvedex.model.Profile;
import com.galvedex.model.SecurityContextScope.Scope;

import java.util.Collection;

/**
 * Lists, finds and changes user profiles and their authorities.
 */
public interface ProfileService {

    Profile getProfile(Long id);

    void update(Profile profile, String[] authorityNames);

    Profile findProfileByName(String name);

    Collection<Profile> listAllProfiles(Scope scope);
}
