package com.pelvaro.cpbm.platform.spi;

import com.galvedex.model.Tenant;
import com.pelvaro.cpbm.platform.model.UsageResultSet;

import java.util.Date;

/**
 * A usage collector that collects per tenant, and can also report a tenant's inventory.
 */
public interface TenantBasedUsageCollector extends UsageCollector {

    /**
     * Like collect(marker, collectTime), but limited to this tenant's usage, resuming from the
     * marker.
     */
    UsageResultSet collect(Tenant tenant, String marker, Date collectTime);

    /**
     * The tenant's resources as of the date, the start of its current billing period.
     */
    UsageResultSet inventory(Tenant tenant, String marker, Date inventoryDate);
}
