package com.galvedex.usage.persistence;

import com.galvedex.model.Tenant;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.usage.model.TenantDailyUsage;
import com.galvedex.persistence.GenericDAO;

import java.util.Calendar;
import java.util.List;

/**
 * Daily usage rows of a tenant, looked up by day. Only the date of each Calendar counts.
 */
public interface TenantDailyUsageDAO extends GenericDAO<TenantDailyUsage> {

    /**
     * The tenant's usage rows of the day (the time of day is ignored).
     */
    List<TenantDailyUsage> findAllDailyUsage(Tenant tenant, Calendar day);

    /**
     * The same query as the two-argument form, with the search parameters applied.
     */
    List<TenantDailyUsage> findAllDailyUsage(Tenant tenant, Calendar day, SearchParams params);

    /**
     * The tenant's usage rows from the start day to the end day, both inclusive.
     */
    List<TenantDailyUsage> findAllDailyUsageInRange(Tenant tenant, Calendar startDate, Calendar endDate,
            SearchParams params);
}
