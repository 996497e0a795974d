package com.galvedex.portal.base.security;

import org.springframework.security.acls.domain.BasePermission;
import org.springframework.security.acls.model.Permission;

/**
 * Spring's ACL base permissions plus USERMGMT ('usermgmt'), the right to manage a tenant's users.
 */
public class PortalPermission extends BasePermission {

    private static final long serialVersionUID = 1L;

    /**
     * Mask 1 << 5 = 32, the bit after Spring's ADMINISTRATION (16); 'U' marks it in permission
     * patterns.
     */
    public static final Permission USERMGMT = new PortalPermission(1 << 5, 'U');

    protected PortalPermission(int mask, char code) {
        super(mask, code);
    }
}
