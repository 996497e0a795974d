/*
 * Adds to the inherited repository operations a count of one user's alert preference rows.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.User;
import com.galvedex.model.UserAlertPreferences;
import com.galvedex.persistence.UserAlertPreferencesDAO;

import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("userAlertPreferencesDAO")
public class UserAlertPreferencesDAOImpl extends GenericHibernateDAO<UserAlertPreferences> implements
        UserAlertPreferencesDAO {

    @Override
    public long count(User user) {
        Map<String, Object> params = getConditionsTemplate();
        params.put("user", user);
        // The count runs as an HQL aggregate, so the rows are not loaded just to be counted.
        return findCountByQuery("select count(*) from UserAlertPreferences where user = :user", params);
    }
}
