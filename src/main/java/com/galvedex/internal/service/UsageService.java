package com.galvedex.internal.service;

import com.pelvaro.cpbm.platform.model.UsageData;
import com.galvedex.model.MediationRule;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceUsageMarker;
import com.galvedex.model.ServiceUsageType;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.usage.model.UserDailyUsage;

import java.util.Calendar;
import java.util.List;

/**
 * Stores collected usage and keeps the usage markers and daily usage of users.
 */
public interface UsageService {

    public void save(UsageData usageData);

    public void resetUsage(Tenant tenant, Calendar billingPeriodDate);

    public List<MediationRule> findMediationStrategyParamByUsageType(ServiceUsageType serviceUsageType,
            ServiceInstance serviceInstance, Revision revision);

    public List<UserDailyUsage> getUpdatableUserDailyUsage(User user);

    public ServiceInstanceUsageMarker updateMarker(ServiceInstanceUsageMarker markerObj, String marker);

    public ServiceInstanceUsageMarker getMarker(Long id);

    /** The usage marker of an instance for a tenant (any marker of the instance for a null tenant), or null. */
    public ServiceInstanceUsageMarker getMarker(ServiceInstance instance, Tenant tenant);

}
