package com.galvedex.service;

import com.pelvaro.cpbm.platform.model.ProductUsageData;
import com.pelvaro.cpbm.platform.model.UsageData;

import java.util.List;
import java.util.Map;

/**
 * Maps collected usage data to the products it is charged as.
 */
public interface MediationStrategy {

    /**
     * The result is keyed by input usage record, each mapped to the list of product usages it is
     * charged as.
     */
    Map<UsageData, List<ProductUsageData>> mediate(List<UsageData> usageData);

    void preProcess();

    void postProcess();
}
