package com.galvedex.usage.persistence;

import com.galvedex.model.User;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.usage.model.UserUsage;
import com.galvedex.persistence.GenericDAO;

import java.util.Calendar;
import java.util.List;

/**
 * Month-to-date usage rows of a single user.
 */
public interface UserUsageDAO extends GenericDAO<UserUsage> {

    /**
     * The user's usage rows of the billing period that contains the date.
     */
    List<UserUsage> findAllMonthToDateBillingUsageByUser(User user, Calendar billingPeriodDate);

    /**
     * The same query as the two-argument form, with the search parameters applied.
     */
    List<UserUsage> findAllMonthToDateBillingUsageByUser(User user, Calendar billingPeriodDate, SearchParams params);

    /**
     * The user's rows with usage but no spend rated on it yet.
     */
    List<UserUsage> findAllUnratedUsageForUser(User user);

    /**
     * The same query as the one-argument form, with the search parameters applied.
     */
    List<UserUsage> findAllUnratedUsageForUser(User user, SearchParams params);
}
