/*
 * Reads role permissions, listing those set for one ACL object kind.
 */
package com.galvedex.persistence;

import com.galvedex.model.AclRolePermission;

import java.util.List;

public interface AclRolePermissionDAO extends GenericDAO<AclRolePermission> {

    List<AclRolePermission> findByAclObject(AclRolePermission.AclObject aclObject);
}
