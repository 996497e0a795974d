/*
 * Manages profiles and the authorities mapped to them, delegating storage to ProfileDAO inside
 * transactions. listValidProfiles chooses which profiles may be offered for assignment, based on
 * whether the tenant is the system tenant and whether the user owns it. save and update both look
 * up each authority name and throw ProfileServiceException for any authority outside the profile's
 * scope before any mapping changes; save makes the mappings match the given names exactly, while
 * update only adds. The other methods pass lookups, listings, refresh and deletion straight to the
 * DAO.
 */
package com.galvedex.service.impl;

import com.galvedex.internal.service.ActorService;
import com.galvedex.model.Authority;
import com.galvedex.model.Profile;
import com.galvedex.model.ProfileAuthority;
import com.galvedex.model.SecurityContextScope;
import com.galvedex.model.SecurityContextScope.Scope;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.ProfileDAO;
import com.galvedex.service.AuthorityService;
import com.galvedex.service.ProfileService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.galvedex.service.exceptions.ProfileServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class provides all profile related services like listing, deletion,
 * update and create.
 */

@Service("profileService")
public class ProfileServiceImpl implements ProfileService {
    private static Logger logger = Logger.getLogger(ProfileServiceImpl.class);

    @Autowired
    private ProfileDAO profileDAO;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private UserService userService;

    @Autowired
    private ActorService actorService;

    @Autowired
    private AuthorityService authorityService;

    /*
     * (non-Javadoc)
     *
     * @see
     * com.galvedex.service.ProfileService#listValidProfiles(com.galvedex.model.Tenant
     * , com.galvedex.model.User)
     */
    @Transactional(readOnly = true)
    public List<Profile> listValidProfiles(Tenant tenant, User user) {
        logger.debug("###Entering in listValidProfiles method.");
        List<Profile> profiles = null;
        // For the system tenant, global and global-admin profiles are offered except those of the
        // portal system user and of the system tenant's owner.
        if (tenantService.getSystemTenant().equals(tenant)) {
            Profile systemProfile = userService.getSystemUser(UserService.Handle.PORTAL)
                    .getProfile();
            Profile rootProfile = tenantService.getSystemTenant().getOwner().getProfile();

            profiles = profileDAO.listProfiles(Scope.GLOBAL);
            // addAll and the removals below change the list the DAO returned.
            profiles.addAll(profileDAO.listProfiles(Scope.GLOBAL_ADMIN));
            profiles.remove(systemProfile);
            profiles.remove(rootProfile);

            // Compared by profile name, so an actor whose profile is named "Ops Admin" is not
            // offered that profile.
            if (actorService.getActor().getProfile().getName().equals("Ops Admin"))
                profiles.remove(profileDAO.findByName("Ops Admin"));

        } else if (tenant.getOwner().equals(user)) {
            // A tenant owner is offered only the owner's own profile.
            profiles = new ArrayList<Profile>();
            profiles.add(tenant.getOwner().getProfile());
        } else {
            // Other users of an ordinary tenant get tenant and tenant-admin profiles, minus the
            // owner's profile.
            profiles = profileDAO.listProfiles(Scope.TENANT);
            profiles.addAll(profileDAO.listProfiles(Scope.TENANT_ADMIN));
            profiles.remove(tenant.getOwner().getProfile());
        }
        logger.debug("###Exiting listValidProfiles method.");
        return profiles;
    }

    @Override
    @Transactional
    public Profile getProfile(Long id) {
        return profileDAO.find(id);
    }

    @Transactional
    public Profile createProfile(Profile profile) {
        return profileDAO.save(profile);
    }

    @Transactional
    public void save(Profile profile, String[] authorityNames) {
        logger.debug("###Entering in save method.");

        List<ProfileAuthority> currList = profile.getAuthorityList();
        List<ProfileAuthority> newList = new ArrayList<ProfileAuthority>();
        // Authorities are resolved with findAuthorityBy here, while update uses findByAuthority.
        for (String authorityName : authorityNames) {
            Authority authority = authorityService.findAuthorityBy(authorityName);
            // The exception is thrown while building newList, before any mapping is added or
            // removed.
            if (!SecurityContextScope.isInScope(authority.getScope(), profile.getScope())) {
                throw new ProfileServiceException(
                        "Admin scoped authority cannot be mapped to the given profile");
            }

            ProfileAuthority profileAuthority = new ProfileAuthority(authority, profile);
            newList.add(profileAuthority);
        }

        // Membership relies on ProfileAuthority equality; with current {A,B} and names {B,C}, A is
        // removed and C added, leaving {B,C}.
        for (ProfileAuthority auth : currList) {
            if (!newList.contains(auth)) {
                profile.removeAuthority(auth);
            }
        }
        for (ProfileAuthority auth : newList) {
            if (!currList.contains(auth)) {
                profile.addAuthority(auth);
            }
        }
        profile = profileDAO.merge(profile);
        logger.debug("###Exiting save method.");
    }

    @Override
    @Transactional
    public void update(Profile profile, String[] authorityNames) {
        logger.debug("###Entering in update method.");

        // Only the id of the passed profile is used; its other fields and authority list are
        // ignored.
        Profile savedProfile = profileDAO.find(profile.getId());
        List<ProfileAuthority> currList = savedProfile.getAuthorityList();
        List<ProfileAuthority> newList = new ArrayList<ProfileAuthority>();
        for (String authorityName : authorityNames) {
            Authority authority = authorityService.findByAuthority(authorityName);
            if (!SecurityContextScope.isInScope(authority.getScope(), savedProfile.getScope())) {
                throw new ProfileServiceException(
                        "Admin scoped authority cannot be mapped to the given profile");
            }

            ProfileAuthority profileAuthority = new ProfileAuthority(authority, savedProfile);
            newList.add(profileAuthority);
        }

        // Mappings are only added: with current {A,B} and names {B,C} the result is {A,B,C}.
        for (ProfileAuthority auth : newList) {
            if (!currList.contains(auth)) {
                savedProfile.addAuthority(auth);
            }
        }
        // The merged result is kept only in the local variable; the caller's object is not
        // changed.
        profile = profileDAO.merge(savedProfile);
        logger.debug("###Exiting update method.");
    }

    @Transactional
    public void deleteProfile(Profile profile) {
        logger.debug("###Entering in deleteProfile method.");
        List<ProfileAuthority> authorityList = profile.getAuthorityList();
        // Each mapping's link back to the profile is cleared before the profile itself is deleted.
        for (ProfileAuthority authority : authorityList) {
            authority.setProfile(null);
        }
        profileDAO.delete(profile);
        logger.debug("###Exiting deleteProfile method.");
    }

    @Transactional(readOnly = true)
    public void refresh(Profile profile) {
        profileDAO.refresh(profile);
    }

    @Override
    @Transactional
    public Profile findProfileByName(String name) {
        return profileDAO.findByName(name);
    }

    @Override
    @PreAuthorize("hasRole('ROLE_PROFILE_CRUD')")
    @Transactional
    public Collection<Profile> listAllProfiles(Scope scope) {
        return profileDAO.listProfiles(scope);
    }

    @Transactional
    public Collection<Profile> listAllProfiles(Collection<Scope> scopes, String orderBy,
            boolean ascending, int page, int pageSize, String q) {
        return profileDAO.listProfiles(scopes, orderBy, ascending, page, pageSize, q);
    }

    @Transactional
    public Collection<Profile> listAllProfilesOfClass(Scope scope) {
        // The single scope is expanded through SecurityContextScope.getAllScopes, then passed with
        // no order, ascending, page and size 0 and no search text.
        Collection<Scope> allScopes = SecurityContextScope.getAllScopes(scope);
        return profileDAO.listProfiles(allScopes, null, true, 0, 0, null);
    }

}
