/*
 * Declares the alert email entries of a user: creation from an address and an AlertType,
 * verification, deletion, lookup, counting and listing. Listings come in two pairs, each with an
 * unpaged and a paged form. getAllVerifiedEmailPrefs takes a list of preferences rather than a
 * user.
 */
package com.galvedex.service;

import com.galvedex.model.User;
import com.galvedex.model.UserAlertPreferences;

import java.util.List;

/**
 * The alert email addresses a user keeps.
 */
public interface UserAlertPreferencesService {

    void save(UserAlertPreferences userAlertPreferences);

    List<UserAlertPreferences> listUserAlertPreferences(User user) throws Exception;

    UserAlertPreferences createUserAlertPreference(User user, String emailAddress, UserAlertPreferences.AlertType alertType);

    void deleteUserAlertPreference(UserAlertPreferences userAlertPreferences);

    void verifyUserAlertPreference(UserAlertPreferences userAlertPreferences);

    List<UserAlertPreferences> listUserAlertPreferences(User user, Integer page, Integer perPage);

    List<UserAlertPreferences> listAllUserAlertPreferences(User user);

    List<UserAlertPreferences> listAllUserAlertPreferences(User user, Integer page, Integer perPage);

    UserAlertPreferences locateUserAlertPreference(Long Id);

    UserAlertPreferences locateUserAlertPreference(User user, String emailAdd);

    /**
     * Both checks take an AlertType, a user and an address and return a boolean; the Verified
     * variant has the same signature.
     */
    boolean checkUserAlertPrefsExists(UserAlertPreferences.AlertType alertType, User user, String emailAdd);

    boolean checkVerifiedUserAlertPrefsExists(UserAlertPreferences.AlertType alertType, User user, String emailAdd);

    long getCount(User user);

    List<UserAlertPreferences> getAllVerifiedEmailPrefs(List<UserAlertPreferences> alertsPrefs);
}
