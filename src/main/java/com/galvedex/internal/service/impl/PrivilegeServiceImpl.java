/*
 * Keeps Spring Security ACL entries for tenants and users in line with the role permission records
 * held by AclRolePermissionDAO. The new* methods grant access when a tenant or user is set up.
 * Role-wide permissions go through grantPrivilegesWithCheck, which adds only what the role's sid
 * does not yet hold, while per-user permissions go through grantPrivileges, which inserts entries
 * as given. Both fetch the entity's ACL through getAcl, which creates one owned by the portal
 * system user when none exists, and both finish with updateAcl. revokeUserPrivileges removes the
 * per-user entries, and setRoleBasedPermissionForAllTenants replays the grants over every
 * non-removed tenant and user.
 */
package com.galvedex.internal.service.impl;

import com.galvedex.internal.service.PrivilegeService;
import com.galvedex.model.AclRolePermission;
import com.galvedex.model.EntityBase;
import com.galvedex.model.Profile;
import com.galvedex.model.SecurityContextScope;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.AclRolePermissionDAO;
import com.galvedex.persistence.ProfileDAO;
import com.galvedex.persistence.TenantDAO;
import com.galvedex.persistence.UserDAO;
import com.galvedex.portal.base.security.PortalPermission;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.acls.domain.BasePermission;
import org.springframework.security.acls.domain.GrantedAuthoritySid;
import org.springframework.security.acls.domain.ObjectIdentityImpl;
import org.springframework.security.acls.domain.PrincipalSid;
import org.springframework.security.acls.model.AccessControlEntry;
import org.springframework.security.acls.model.AclCache;
import org.springframework.security.acls.model.MutableAcl;
import org.springframework.security.acls.model.MutableAclService;
import org.springframework.security.acls.model.NotFoundException;
import org.springframework.security.acls.model.ObjectIdentity;
import org.springframework.security.acls.model.Permission;
import org.springframework.security.acls.model.Sid;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("privilegeService")
public class PrivilegeServiceImpl implements PrivilegeService {

    private final Logger logger = Logger.getLogger(PrivilegeServiceImpl.class);
        
    @Autowired
    private MutableAclService aclService;
    
    @Autowired
    private UserService userService;
    
    @Autowired
    private TenantService tenantService;
    
    @Autowired
    private ProfileDAO profileDAO;
    
    @Autowired
    private UserDAO userDAO;
    
    @Autowired
    private TenantDAO tenantDAO;
    
    @Autowired
    private AclRolePermissionDAO aclRolePermissionDAO;
    
    @Autowired
    private AclCache aclCache;
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public void newTenant(Tenant tenant) {
        logger.debug("###Entering in newTenant method");
        // Each record names a role and the permissions that role gets on every tenant. The list is
        // copied into an array to fit the varargs grant methods.
        List<AclRolePermission> rolesAclList=aclRolePermissionDAO.findByAclObject(AclRolePermission.AclObject.TENANT);
        for(AclRolePermission roleAclPermission:rolesAclList){
            List<Permission> permissionList=roleAclPermission.getAllPermissionOnRole();
            Permission []arrPermission=new Permission [permissionList.size()];
            grantPrivileges(tenant, roleAclPermission.getAuthority(),permissionList.toArray(arrPermission));
        }
        logger.debug("###Exiting newTenant method");
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void newUser(User user) {
        logger.debug("###Entering in newUser method");
         // Role grants on the user record come from the USER records. The user then gets READ and
         // WRITE on its own record and READ on its tenant, granted to the user as a principal
         // rather than to a role.
         List<AclRolePermission> rolesAclList=aclRolePermissionDAO.findByAclObject(AclRolePermission.AclObject.USER);
        for(AclRolePermission roleAclPermission:rolesAclList){
            List<Permission> permissionList=roleAclPermission.getAllPermissionOnRole();
            Permission []arrPermission=new Permission [permissionList.size()];
            grantPrivileges(user, roleAclPermission.getAuthority(), permissionList.toArray(arrPermission));
        }
        grantPrivileges(user, user, BasePermission.READ, BasePermission.WRITE);
        grantPrivileges(user.getTenant(), user, BasePermission.READ);
        logger.debug("###Exiting newUser method");
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void newServiceProviderUser(User user) {
        logger.debug("###Entering in new Service Provider User method");
        // Lets the user manage users of its own tenant; revokeUserPrivileges removes this grant
        // again for operations profiles.
        grantPrivileges(user.getTenant(), user, PortalPermission.USERMGMT);
        logger.debug("###Exiting new Service Provider User method");
    }
    
    /**
     * Returns the access control list for the passed entity, creating it if none exists.
     * 
     * @param entity
     *            The underlying instance that mandates the ACL here.
     * @return The Mutable ACL object that can return all permissions and allow their creation
     */
    private MutableAcl getAcl(EntityBase entity) {
        logger.debug("###Entering in getAcl method");        
        ObjectIdentity identity = new ObjectIdentityImpl(entity);
        MutableAcl acl = null;
        try {
            // A missing ACL shows up as NotFoundException, which triggers creating one. The new
            // ACL does not inherit entries from a parent, so only the entries added through this
            // class apply.
            acl = (MutableAcl) aclService.readAclById(identity);
        } catch(NotFoundException nfe) {
            acl = aclService.createAcl(identity);
            acl.setOwner(new PrincipalSid(userService.getSystemUser(UserService.Handle.PORTAL).getUsername()));
            acl.setEntriesInheriting(false);
        }
        logger.debug("###Exiting getAcl method");
        return acl;
    }

    /**
     * Grant the mentioned privileges to the user.
     * 
     * @param entity
     * @param user
     * @param grant
     */
    private void grantPrivileges(EntityBase entity, User user, Permission... grant) {
        grantPrivileges(entity, new PrincipalSid(user.getUsername()), grant);
    }

    /**
     * Grant privileges to all users with the specified role.
     * 
     * @param entity
     * @param role
     * @param grant
     */
    private void grantPrivileges(EntityBase entity, String role, Permission... grant) {
        // Role grants take the checked path, so running setup again for a role does not stack
        // identical entries.
        grantPrivilegesWithCheck(entity, new GrantedAuthoritySid(role), grant);
    }

    /**
     * Given a SecurityContext Sid, grant the listed privileges.
     * 
     * @param entity
     * @param sid
     * @param grant
     */
    private void grantPrivileges(EntityBase entity, Sid sid, Permission... grant) {
        MutableAcl acl = getAcl(entity);
        for(Permission granted : grant) {
            // Index 0 puts each new entry ahead of existing ones. Nothing here looks for an entry
            // already present; grantPrivilegesWithCheck is the variant that skips permissions the
            // sid already holds.
            acl.insertAce(0, granted, sid, true);
        }
        aclService.updateAcl(acl);
    }

    /**
     * Revoke the mentioned privileges from the user.
     * 
     * @param entity
     * @param user
     * @param revoke
     */
    private void revokePrivileges(EntityBase entity, User user, Permission... revoke) {
        revokePrivileges(entity, new PrincipalSid(user.getUsername()), revoke);
    }

    /**
     * Given a SecurityContext Sid, revoke the listed privileges.
     * 
     * @param entity
     * @param sid
     * @param revoke
     */
    private void revokePrivileges(EntityBase entity, Sid sid, Permission... revoke) {
        logger.debug("###Entering in revokePrivileges method");  
        List<Permission> revoked = Arrays.asList(revoke);
        ObjectIdentity identity = new ObjectIdentityImpl(entity);
        try {
            MutableAcl acl = (MutableAcl) aclService.readAclById(identity);
            List<AccessControlEntry> entries = acl.getEntries();
            // The entries are read once before any deletion. Going from the last index down means
            // each deleteAce removes only entries after the ones still to be visited, so the
            // remaining indexes still match the ACL. Example: with entries A, B, C where A and C
            // match, index 2 is deleted and then index 0.
            for(int order = entries.size()-1; order>=0; order--) {
                AccessControlEntry entry = entries.get(order);
                if(entry.getSid().equals(sid) && revoked.contains(entry.getPermission())) {
                    acl.deleteAce(order);
                }
            }
            aclService.updateAcl(acl);
        } catch(NotFoundException ex) {
            return;
        }
        logger.debug("###Exiting revokePrivileges method");
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public Profile getOwnerProfile() {
        // Takes the first default profile for the scope; an empty result makes get(0) throw
        // IndexOutOfBoundsException.
        return profileDAO.listDefaultProfiles(SecurityContextScope.Scope.TENANT_ADMIN).get(0);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public Profile getUserProfile() {
        return profileDAO.listDefaultProfiles(SecurityContextScope.Scope.TENANT).get(0);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public <T> T runAsPortal(PrivilegedAction<T> action) {
        // Runs the action through AccessController.doPrivileged and returns its result; no Spring
        // Security context or ACL is changed here.
        return AccessController.doPrivileged(action);
    }

    @Override
    public void revokeUserPrivileges(User user) {
        logger.debug("###Entering in revokeUserPrivileges method");
        // Each step undoes a per-user grant. Billing admins lose READ and WRITE on the tenant,
        // operations profiles lose USERMGMT as granted by newServiceProviderUser, and every user
        // loses the own-record and tenant grants made by newUser. Role-based entries are left as
        // they are.
        if(userService.hasAuthority(user,"ROLE_ACCOUNT_BILLING_ADMIN"))
            revokePrivileges(user.getTenant(), user, BasePermission.READ, BasePermission.WRITE);

        if(user.getProfile().isOperationsProfile())
            revokePrivileges(user.getTenant(), user, PortalPermission.USERMGMT);
        
        revokePrivileges(user, user, BasePermission.READ, BasePermission.WRITE);
        revokePrivileges(user.getTenant(), user, BasePermission.READ);
        logger.debug("###Exiting revokeUserPrivileges method");
    }
    
    private void grantPrivilegesWithCheck(EntityBase entity, Sid sid, Permission... grant) {
        // Arrays.asList is fixed-size, so the permissions are copied into a LinkedList that
        // supports remove. Any permission the sid already holds on this ACL is dropped, and only
        // the rest are inserted. updateAcl runs even when nothing is left to add.
        List<Permission> toBeGranted = new LinkedList<Permission>(Arrays.asList(grant));
        MutableAcl acl = getAcl(entity);
        List<AccessControlEntry> entries = acl.getEntries();
        for (AccessControlEntry entry : entries) {
            if (entry.getSid().equals(sid) && toBeGranted.contains(entry.getPermission())) {
                toBeGranted.remove(entry.getPermission());
            }
        }
        for (Permission granted : toBeGranted) {
            acl.insertAce(0, granted, sid, true);
        }
        aclService.updateAcl(acl);
    }

    @Transactional
    public void setRoleBasedPermissionForAllTenants(){
        logger.debug("### Entering setRoleBasedPermissionForAllTenants()");
        // Clearing the cache first makes getAcl read ACLs from storage rather than from entries
        // cached before this run.
        aclCache.clearCache();
        Tenant systemTenant = tenantService.getSystemTenant();
        // Only rows with no removed value are processed, and both lists are loaded before any
        // grant is made.
        String query = " FROM Tenant WHERE removed is null ";
        List<Tenant> tenants = tenantDAO.findByQuery(query, null, null);
        query = " FROM User WHERE removed is null ";
        List<User> users = userDAO.findByQuery(query, null, null);
        for(Tenant tenant : tenants){
            // The system tenant, and the root and portal system users below, get no role-based
            // grants here.
            if(!tenant.equals(systemTenant)) {
                newTenant(tenant);
            }
        }
        
        for(User user : users) {
            if (!user.equals(userService.getSystemUser(UserService.Handle.ROOT)) && !user.equals(userService.getSystemUser(UserService.Handle.PORTAL))) {
                newUser(user);
                // Operations-profile users also get USERMGMT on their tenant, which is the grant
                // revokeUserPrivileges takes away.
                if (user.getProfile().isOperationsProfile()) {
                    newServiceProviderUser(user);
                }
            }
        }
        logger.debug("### Out setRoleBasedPermissionForAllTenants()");
    }
    
}
