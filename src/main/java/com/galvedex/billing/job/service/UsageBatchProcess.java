/*
 * Declares a usage batch contract: processUsageBatch turns a usage collector, tenant, last
 * processed usage marker, target date and two subscription and service strings into a
 * UsageResultSet or a UsageException, while preProcess and postProcess take and return nothing.
 */
package com.galvedex.billing.job.service;

import com.pelvaro.cpbm.platform.model.UsageResultSet;
import com.pelvaro.cpbm.platform.spi.UsageCollector;
import com.galvedex.model.ServiceInstanceUsageMarker;
import com.galvedex.model.Tenant;
import com.galvedex.service.exceptions.UsageException;

import java.util.Date;

public interface UsageBatchProcess {
    UsageResultSet processUsageBatch(UsageCollector usageCollector, Tenant tenant, ServiceInstanceUsageMarker lastProcessedUsage, Date targetDate, String throughSubscription, String throughService) throws UsageException;

    public void preProcess();
    
    public void postProcess();
}
