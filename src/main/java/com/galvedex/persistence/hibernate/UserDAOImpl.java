package com.galvedex.persistence.hibernate;

import com.galvedex.model.User;
import com.galvedex.persistence.UserDAO;

import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("userDAO")
public class UserDAOImpl extends GenericHibernateDAO<User> implements UserDAO {

    @Override
    public User getUserByParam(String param, Object value, boolean includeRemoved) {
        Map<String, Object> conditions = getConditionsTemplate();
        // Only the id property is converted. Every other property is matched against the value as
        // given.
        conditions.put(param, "id".equals(param) ? toId(value) : value);
        if (!includeRemoved) {
            // Unless includeRemoved is set, rows carrying a removed mark are not found.
            conditions.put("removed_isnull", null);
        }
        return findDistinctByCriteria(conditions);
    }

    @Override
    public User getSystemUser(String param, Object value) {
        // The system users are fixed rows; a removed mark on one does not hide it.
        return getUserByParam(param, value, true);
    }

    /**
     * Callers pass ids as Long, Integer or text (e.g. "5"); the mapped id is a Long.
     */
    private Long toId(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // For example, " 5 " becomes 5L. Text that is not a whole number throws
        // NumberFormatException, and a Double such as 5.9 is truncated to 5.
        return value == null ? null : Long.valueOf(value.toString().trim());
    }
}
