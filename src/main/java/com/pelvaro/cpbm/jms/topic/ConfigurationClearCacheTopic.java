package com.pelvaro.cpbm.jms.topic;

/**
 * Tells every node to drop a cached setting, or all of them.
 */
public class ConfigurationClearCacheTopic extends ClearCacheTopic {

    private static final long serialVersionUID = 1L;

    /**
     * The listener tells this type apart by its class and hands it to ConfigurationService.
     */
    public ConfigurationClearCacheTopic(String cacheKey, Boolean everything) {
        super(cacheKey, everything);
    }
}
