/*
 * Reads a tenant's daily usage rows, for a single day or for a range of days, by putting the
 * tenant and a date condition into a conditions map that the base class's findByCriteria runs.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Tenant;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.usage.model.TenantDailyUsage;
import com.galvedex.usage.persistence.TenantDailyUsageDAO;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("tenantDailyUsageDAO")
public class TenantDailyUsageDAOImpl extends GenericHibernateDAO<TenantDailyUsage> implements TenantDailyUsageDAO {

    @Override
    public List<TenantDailyUsage> findAllDailyUsage(Tenant tenant, Calendar day) {
        // Passes null search params, so only the tenant and the day restrict the result.
        return findAllDailyUsage(tenant, day, null);
    }

    @Override
    public List<TenantDailyUsage> findAllDailyUsage(Tenant tenant, Calendar day, SearchParams params) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("tenant", tenant);
        // usageDate is a DATE column, so the value is bound without its time of day.
        conditions.put("usageDate", day.getTime());
        return findByCriteria(params, conditions);
    }

    @Override
    public List<TenantDailyUsage> findAllDailyUsageInRange(Tenant tenant, Calendar startDate, Calendar endDate,
            SearchParams params) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("tenant", tenant);
        // The range is one between condition whose value is a two-element array with the start
        // date first; both ends come from the calendars' instants.
        conditions.put("usageDate_between", new Object[] { startDate.getTime(), endDate.getTime() });
        return findByCriteria(params, conditions);
    }
}
