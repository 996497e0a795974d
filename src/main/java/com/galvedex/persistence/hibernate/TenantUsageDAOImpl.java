/*
 * Reads a tenant's usage-to-date rows. The billing-period and unrated finders pass the property
 * name "tenant" and the tenant to the shared helpers of UsageToDateDAOImpl, and
 * findAllUsageByTenant filters on the tenant alone. Each overload without SearchParams delegates
 * with null params.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Tenant;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.usage.model.TenantUsage;
import com.galvedex.usage.persistence.TenantUsageDAO;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("tenantUsageDAO")
public class TenantUsageDAOImpl extends UsageToDateDAOImpl<TenantUsage> implements TenantUsageDAO {

    @Override
    public List<TenantUsage> findAllMonthToDateBillingUsageByTenant(Tenant tenant, Calendar billingPeriodDate) {
        // Matches rows whose billing period starts on or before the given date and ends on or
        // after it, so a date inside a period finds that period's usage.
        return findMonthToDate("tenant", tenant, billingPeriodDate, null);
    }

    @Override
    public List<TenantUsage> findAllMonthToDateBillingUsageByTenant(Tenant tenant, Calendar billingPeriodDate,
            SearchParams params) {
        return findMonthToDate("tenant", tenant, billingPeriodDate, params);
    }

    @Override
    public List<TenantUsage> findUnratedUsageForTenant(Tenant tenant) {
        // Unrated rows have usageToDate above zero and spendToDate null or zero.
        return findUnrated("tenant", tenant, null);
    }

    @Override
    public List<TenantUsage> findUnratedUsageForTenant(Tenant tenant, SearchParams params) {
        return findUnrated("tenant", tenant, params);
    }

    @Override
    public List<TenantUsage> findAllUsageByTenant(Tenant tenant) {
        return findAllUsageByTenant(tenant, null);
    }

    @Override
    public List<TenantUsage> findAllUsageByTenant(Tenant tenant, SearchParams params) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("tenant", tenant);
        return findByCriteria(params, conditions);
    }
}
