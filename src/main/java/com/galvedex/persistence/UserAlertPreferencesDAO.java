package com.galvedex.persistence;

import com.galvedex.model.User;
import com.galvedex.model.UserAlertPreferences;

/**
 * Holds the users' alert addresses, which count tallies whether verified or not.
 */
public interface UserAlertPreferencesDAO extends GenericDAO<UserAlertPreferences> {

    /**
     * Counts the user's alert addresses, verified or not.
     */
    long count(User user);
}
