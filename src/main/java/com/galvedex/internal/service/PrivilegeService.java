/*
 * Declares ACL setup for new tenants and users, revoking a user's privileges, giving the owner and
 * user profiles, and running a java.security PrivilegedAction.
 */
package com.galvedex.internal.service;

import com.galvedex.model.Profile;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;

import java.security.PrivilegedAction;

/**
 * Grants and revokes the ACL privileges of tenants and users.
 */
public interface PrivilegeService {

    public void newTenant(Tenant tenant);

    public void newUser(User user);

    public void newServiceProviderUser(User user);

    public Profile getOwnerProfile();

    public Profile getUserProfile();

    /**
     * Generic: it returns a T, the result type of the given action.
     */
    public <T> T runAsPortal(PrivilegedAction<T> action);

    public void revokeUserPrivileges(User user);

    void setRoleBasedPermissionForAllTenants();
}
