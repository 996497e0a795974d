package com.galvedex.persistence;

import com.galvedex.model.User;

/**
 * getSystemUser reaches only the seeded users 1 and 2; every other user goes through
 * getUserByParam.
 */
public interface UserDAO extends GenericDAO<User> {

    /**
     * The user whose property param equals value (an "id" may be given as a number or its text),
     * or null; soft-deleted users count only with includeRemoved.
     */
    User getUserByParam(String param, Object value, boolean includeRemoved);

    /**
     * One of the seeded system users (1 root, 2 portal), looked up like getUserByParam.
     */
    User getSystemUser(String param, Object value);
}
