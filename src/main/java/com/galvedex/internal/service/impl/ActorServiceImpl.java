package com.galvedex.internal.service.impl;

import com.galvedex.internal.service.ActorService;
import com.galvedex.model.User;
import com.galvedex.persistence.UserDAO;
import com.galvedex.service.UserService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The actor is the authenticated user of the current thread's security context, or the portal
 * system user when nobody is authenticated (batch jobs, start-up).
 */
@Service("actorService")
public class ActorServiceImpl implements ActorService {

    private static final Logger logger = Logger.getLogger(ActorServiceImpl.class);

    @Autowired
    private UserService userService;

    @Autowired
    private UserDAO userDAO;

    /**
     * A User principal is returned as it is; a UserDetails or a plain name is looked up by
     * username among the users not removed (null when none matches).
     */
    @Override
    @Transactional(readOnly = true)
    public User getActor() {
        // Read on every call from the thread-bound context, so another thread sees its own
        // authentication.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Spring marks an anonymous token as authenticated, so it has to be excluded explicitly.
        // Otherwise the anonymous name would be looked up as a username.
        if (authentication == null || !authentication.isAuthenticated()
                || authentication instanceof AnonymousAuthenticationToken || authentication.getPrincipal() == null) {
            return userService.getSystemUser(UserService.Handle.PORTAL);
        }
        Object principal = authentication.getPrincipal();
        if (principal instanceof User) {
            // No database lookup here. The object is whatever the security context holds.
            return (User) principal;
        }
        // Any other principal type falls back to its toString value as the username.
        String username = principal instanceof UserDetails ? ((UserDetails) principal).getUsername() : principal
                .toString();
        logger.trace("Looking up the acting user " + username);
        // Runs inside the read-only transaction of this method.
        return userDAO.getUserByParam("username", username, false);
    }
}
