package com.galvedex.usage.model;

import java.util.List;

/**
 * Aggregated product usages together with the currency their rated usage is expressed in.
 */
public class ProductUsageWrapper {

    private final String currencyCode;

    private final List<ProductUsage> productUsages;

    public ProductUsageWrapper(String currencyCode, List<ProductUsage> productUsages) {
        this.currencyCode = currencyCode;
        // The list is stored as passed; one currency applies to every rated usage in it.
        this.productUsages = productUsages;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public List<ProductUsage> getProductUsages() {
        return productUsages;
    }
}
