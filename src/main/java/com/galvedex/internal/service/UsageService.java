/*
 * Declares storage of raw usage data and of user and tenant usages, usage markers per service
 * instance, and billing, unrated and daily usage queries. It also covers mediation configurations
 * and rules, and aggregated product usage. Most queries have a paged overload that adds boxed
 * Integer page and perPage arguments to the unpaged form. The three aggregated queries declare the
 * checked UsageServiceException.
 */
package com.galvedex.internal.service;

import com.galvedex.model.MediationConfiguration;
import com.galvedex.model.MediationRule;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceUsageMarker;
import com.galvedex.model.ServiceUsageType;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.service.exceptions.UsageServiceException;
import com.galvedex.usage.model.ProductUsageWrapper;
import com.galvedex.usage.model.TenantDailyUsage;
import com.galvedex.usage.model.TenantUsage;
import com.galvedex.usage.model.UserDailyUsage;
import com.galvedex.usage.model.UserUsage;
import com.pelvaro.cpbm.platform.model.UsageData;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Stores collected usage and keeps the usage markers and daily usage of users.
 */
public interface UsageService {

    /**
     * save has four overloads: one UsageData, a list of them, a UserUsage and a TenantUsage.
     */
    public void save(UsageData usageData);

    /**
     * Takes the billing period as a Calendar, as do the billing usage queries below.
     */
    public void resetUsage(Tenant tenant, Calendar billingPeriodDate);

    /**
     * Looks up mediation rules by usage type, service instance and revision together.
     */
    public List<MediationRule> findMediationStrategyParamByUsageType(ServiceUsageType serviceUsageType,
            ServiceInstance serviceInstance, Revision revision);

    public List<UserDailyUsage> getUpdatableUserDailyUsage(User user);

    /**
     * Takes the new marker value as a String and returns a ServiceInstanceUsageMarker.
     */
    public ServiceInstanceUsageMarker updateMarker(ServiceInstanceUsageMarker markerObj, String marker);

    /**
     * Looks a marker up by id. The next overload finds one by instance and tenant.
     */
    public ServiceInstanceUsageMarker getMarker(Long id);

    /** The usage marker of an instance for a tenant (any marker of the instance for a null tenant), or null. */
    public ServiceInstanceUsageMarker getMarker(ServiceInstance instance, Tenant tenant);

    /**
     * The tenant and user query families mirror each other: usages for billing by period date and
     * unrated usages, each with a paged form.
     */
    List<TenantUsage> getTenantUsagesForBilling(Tenant tenant, Calendar billingPeriodDate);

    List<TenantUsage> getTenantUsagesForBilling(Tenant tenant, Calendar billingPeriodDate, Integer page, Integer perPage);

    List<TenantUsage> getUnratedUsages(Tenant tenant);

    List<TenantUsage> getUnratedUsages(Tenant tenant, Integer page, Integer perPage);

    /**
     * The unpaged form names its Calendar day, while the paged form names it billingPeriodDate.
     */
    List<TenantDailyUsage> getTenantDailyUsagesForBilling(Tenant tenant, Calendar day);

    List<TenantDailyUsage> getTenantDailyUsagesForBilling(Tenant tenant, Calendar billingPeriodDate, Integer page, Integer perPage);

    /**
     * Returns the spend as a BigDecimal for a start and an end Calendar.
     */
    BigDecimal getSpendForDateRange(Tenant tenant, Calendar startDate, Calendar endDate);

    void save(UserUsage usage);

    void save(TenantUsage usage);

    void save(List<UsageData> usageDataList);

    List<UsageData> getAllUsageData();

    List<TenantUsage> getTenantUsages(Tenant tenant);

    List<TenantUsage> getTenantUsages(Tenant tenant, Integer page, Integer perPage);

    List<UserUsage> getUserUsagesForBilling(User user, Calendar billingPeriodDate);

    List<UserUsage> getUserUsagesForBilling(User user, Calendar billingPeriodDate, Integer page, Integer perPage);

    List<UserUsage> getUnratedUsages(User user);

    List<UserUsage> getUnratedUsages(User user, Integer page, Integer perPage);

    List<MediationConfiguration> getAllMediationConfigurations();

    List<MediationConfiguration> getAllMediationConfigurations(Integer page, Integer perPage);

    /**
     * Groups the configurations into lists keyed by a Long. getPropertyValueForConfigSet reads one
     * property from such a list.
     */
    Map<Long, List<MediationConfiguration>> getAllMediationConfigurationsByConfigSets();

    String getPropertyValueForConfigSet(List<MediationConfiguration> configSet, MediationConfiguration.MediationProperty property);

    MediationConfiguration getGlobalMediationPropertyByName(MediationConfiguration.MediationProperty name);

    /**
     * Gives one mediation property's value for a tenant as a String.
     */
    String getValueOfMediationPropertyForTenant(Tenant tenant, MediationConfiguration.MediationProperty property);

    List<MediationRule> findAllMediationRules();

    TenantUsage getTenantUsageById(Long id);

    /**
     * The tenant, user and all-tenant forms share the date, ordering, paging and service instance
     * filter parameters. Only the user form also takes the user's tenant.
     */
    ProductUsageWrapper getAggregatedProductUsageForTenant(Tenant tenant, Date date, String orderBy, boolean ascendingOrder, Integer page, Integer pagesize, String serviceInstanceUuid) throws UsageServiceException;

    ProductUsageWrapper getAggregatedProductUsageForUser(Tenant tenant, User user, Date date, String orderBy, boolean ascendingOrder, Integer page, Integer pagesize, String serviceInstanceUuid) throws UsageServiceException;

    ProductUsageWrapper getAggregatedProductUsage(Date date, String orderBy, boolean ascendingOrder, Integer page, Integer pagesize, String serviceInstanceUuid) throws UsageServiceException;
}
