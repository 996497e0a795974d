package com.galvedex.usage.model;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Aggregated usage of one product: raw usage, the entitlement it is measured against (null when
 * only unlimited entitlements apply), the usage beyond the entitlement, the subscriptions with an
 * unlimited entitlement, the rated usage (charge) and the usage unit.
 */
public class ProductUsage {

    /** Sortable properties and the aggregated-usage columns that hold them. */
    private static final Map<String, String> DB_COLUMNS;

    static {
        // Only these five properties can be sorted on. Each maps to a fixed column, so a name from
        // outside never reaches the query; any other name gets null.
        Map<String, String> columns = new HashMap<String, String>();
        columns.put("productCode", "product_code");
        columns.put("rawUsage", "raw_usage");
        columns.put("ratedUsage", "rated_usage");
        columns.put("entitlement", "entitlement");
        columns.put("usageUnit", "usage_unit");
        // Unmodifiable, so no column can be added while running.
        DB_COLUMNS = Collections.unmodifiableMap(columns);
    }

    private final String productCode;

    private final BigDecimal rawUsage;

    private final BigDecimal entitlement;

    private final BigDecimal usageAfterEntitlement;

    private final List<String> subscriptionsWithUnlimitedEntitlement;

    private final BigDecimal ratedUsage;

    private final String usageUnit;

    public ProductUsage(String productCode, BigDecimal rawUsage, BigDecimal entitlement,
            BigDecimal usageAfterEntitlement, List<String> subscriptionsWithUnlimitedEntitlement,
            BigDecimal ratedUsage, String usageUnit) {
        this.productCode = productCode;
        this.rawUsage = rawUsage;
        this.entitlement = entitlement;
        this.usageAfterEntitlement = usageAfterEntitlement;
        // The list is stored as passed, not copied.
        this.subscriptionsWithUnlimitedEntitlement = subscriptionsWithUnlimitedEntitlement;
        this.ratedUsage = ratedUsage;
        this.usageUnit = usageUnit;
    }

    /** The database column of a sortable property, or null for any other name. */
    public static String getDbColumnName(String property) {
        return DB_COLUMNS.get(property);
    }

    public String getProductCode() {
        return productCode;
    }

    public BigDecimal getRawUsage() {
        return rawUsage;
    }

    public BigDecimal getEntitlement() {
        return entitlement;
    }

    public BigDecimal getUsageAfterEntitlement() {
        return usageAfterEntitlement;
    }

    public List<String> getSubscriptionsWithUnlimitedEntitlement() {
        return subscriptionsWithUnlimitedEntitlement;
    }

    public BigDecimal getRatedUsage() {
        return ratedUsage;
    }

    public String getUsageUnit() {
        return usageUnit;
    }
}
