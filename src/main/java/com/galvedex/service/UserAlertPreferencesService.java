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
}
