package com.galvedex.usage.model;

/**
 * A row of the monthly usage report: a product (instance) name and its current usage.
 */
public class UsageObject {

    private String productName;

    /**
     * Usage is kept as text and is not parsed here.
     */
    private String currentUsage;

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getCurrentUsage() {
        return currentUsage;
    }

    public void setCurrentUsage(String currentUsage) {
        this.currentUsage = currentUsage;
    }
}
