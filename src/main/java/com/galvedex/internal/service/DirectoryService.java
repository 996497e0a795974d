package com.galvedex.internal.service;

import java.util.Map;

/**
 * Authenticates and looks up users in an external directory.
 */
public interface DirectoryService {

    /**
     * A false result gives no reason. getUserDetails reports errors through its map instead.
     */
    boolean authenticateUser(String userName, String password);

    /**
     * On failure the map holds an "error" entry.
     */
    Map<String, String> getUserDetails(String username, boolean useConfigSearchHandle);
}
