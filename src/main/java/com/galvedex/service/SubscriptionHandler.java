package com.galvedex.service;

import com.pelvaro.cpbm.platform.model.UsageData;

import java.util.List;

/**
 * Maps collected usage data to the subscriptions it belongs to.
 */
public interface SubscriptionHandler {

    /**
     * Takes the whole usage list in one call, not one record at a time.
     */
    void map(List<UsageData> usageDatas);

    void preProcess();

    void postProcess();
}
