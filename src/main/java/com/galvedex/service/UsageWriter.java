package com.galvedex.service;

import java.util.List;
import java.util.Map;

import com.pelvaro.cpbm.platform.model.ProductUsageData;
import com.pelvaro.cpbm.platform.model.UsageData;

/**
 * Writes the mediated product usage of a usage batch.
 */
public interface UsageWriter {

    void preProcess();

    /**
     * The map is keyed by UsageData, so records that are equal under its equals() fall into one
     * entry.
     */
    void write(Map<UsageData, List<ProductUsageData>> productUsageData);

    void postProcess();
}
