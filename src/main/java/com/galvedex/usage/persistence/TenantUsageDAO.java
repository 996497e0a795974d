package com.galvedex.usage.persistence;

import com.galvedex.model.Tenant;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.usage.model.TenantUsage;
import com.galvedex.persistence.GenericDAO;

import java.util.Calendar;
import java.util.List;

/**
 * Month-to-date usage rows of a tenant, by billing period or still to be rated.
 */
public interface TenantUsageDAO extends GenericDAO<TenantUsage> {

    /**
     * The tenant's usage rows of the billing period that contains the date.
     */
    List<TenantUsage> findAllMonthToDateBillingUsageByTenant(Tenant tenant, Calendar billingPeriodDate);

    /**
     * The same query as the two-argument form, with the search parameters applied.
     */
    List<TenantUsage> findAllMonthToDateBillingUsageByTenant(Tenant tenant, Calendar billingPeriodDate,
            SearchParams params);

    /**
     * The tenant's rows with usage but no spend rated on it yet.
     */
    List<TenantUsage> findUnratedUsageForTenant(Tenant tenant);

    /**
     * The same query as the one-argument form, with the search parameters applied.
     */
    List<TenantUsage> findUnratedUsageForTenant(Tenant tenant, SearchParams params);

    List<TenantUsage> findAllUsageByTenant(Tenant tenant);

    List<TenantUsage> findAllUsageByTenant(Tenant tenant, SearchParams params);
}
