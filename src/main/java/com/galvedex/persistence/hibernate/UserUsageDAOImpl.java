/*
 * Reads a user's usage-to-date rows the way the tenant repository does, passing the property name
 * "user" and the user to the billing-period and unrated helpers of UsageToDateDAOImpl; the
 * overloads without SearchParams pass null params.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.User;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.usage.model.UserUsage;
import com.galvedex.usage.persistence.UserUsageDAO;

import java.util.Calendar;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository("userUsageDAO")
public class UserUsageDAOImpl extends UsageToDateDAOImpl<UserUsage> implements UserUsageDAO {

    @Override
    public List<UserUsage> findAllMonthToDateBillingUsageByUser(User user, Calendar billingPeriodDate) {
        // Finds the rows whose billing period starts on or before billingPeriodDate and ends on or
        // after it.
        return findMonthToDate("user", user, billingPeriodDate, null);
    }

    @Override
    public List<UserUsage> findAllMonthToDateBillingUsageByUser(User user, Calendar billingPeriodDate,
            SearchParams params) {
        return findMonthToDate("user", user, billingPeriodDate, params);
    }

    @Override
    public List<UserUsage> findAllUnratedUsageForUser(User user) {
        return findUnrated("user", user, null);
    }

    @Override
    public List<UserUsage> findAllUnratedUsageForUser(User user, SearchParams params) {
        return findUnrated("user", user, params);
    }
}
