package com.galvedex.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.security.acls.domain.AbstractPermission;
import org.springframework.security.acls.model.Permission;

/**
 * The ACL permissions a role gets on every new object of one kind (tenant or user). The
 * permissions are stored as one bit mask.
 */
@Entity
@Table(name = "acl_role_permissions")
public class AclRolePermission implements EntityBase {

    private static final long serialVersionUID = 1L;

    /** The kind of object the role permissions apply to. */
    public enum AclObject {
        TENANT, USER
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "authority", nullable = false)
    private String authority;

    @Column(name = "acl_object")
    private AclObject aclObject;

    @Column(name = "permission_mask")
    private int permissionMask;

    public Long getId() {
        return id;
    }

    public String getAuthority() {
        return authority;
    }

    public AclObject getAclObject() {
        return aclObject;
    }

    public int getPermissionMask() {
        return permissionMask;
    }

    /**
     * One permission per bit set in the mask, lowest bit first.
     */
    public List<Permission> getAllPermissionOnRole() {
        List<Permission> permissions = new ArrayList<Permission>();
        // All 32 bits are checked, including 1 << 31, which is negative. A mask of 5 gives the
        // permissions 1 and 4, and a mask of 0 gives an empty list.
        for (int bit = 0; bit < 32; bit++) {
            int mask = 1 << bit;
            if ((permissionMask & mask) != 0) {
                permissions.add(new MaskPermission(mask));
            }
        }
        return permissions;
    }

    /** A single-bit permission; ACL permissions compare by mask. */
    private static final class MaskPermission extends AbstractPermission {

        private static final long serialVersionUID = 1L;

        MaskPermission(int mask) {
            super(mask);
        }
    }
}
