package com.galvedex.service.impl;

import com.galvedex.internal.service.ActorService;
import com.galvedex.internal.service.CustomFieldService;
import com.galvedex.internal.service.PrivilegeService;
import com.galvedex.model.User;
import com.galvedex.portal.config.Configuration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.GrantedAuthority;

/**
 * Base of the portal services: the collaborators they share and the account admin check.
 */
public abstract class AbstractService {

    @Autowired
    protected ActorService actorService;

    @Autowired
    protected ApplicationContext context;

    @Autowired
    protected Configuration config;

    @Autowired
    protected CustomFieldService customFieldService;

    @Autowired
    protected PrivilegeService privilegeService;

    /**
     * True when the user's profile grants ROLE_ACCOUNT_ADMIN, i.e. the user administers the whole tenant.
     */
    protected boolean userHasAccountAdminPrivilege(User user) {
        // The user and its authority collection must be non-null. Only the exact string counts, so
        // a role named with other case does not match.
        for (GrantedAuthority authority : user.getAuthorities()) {
            if ("ROLE_ACCOUNT_ADMIN".equals(authority.getAuthority())) {
                return true;
            }
        }
        return false;
    }
}
