package com.pelvaro.cpbm.jms.topic;

import java.io.Serializable;

/**
 * Tells every node to drop a cached setting, or all of them.
 */
public class ConfigurationClearCacheTopic implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String cacheKey;

    private final Boolean everything;

    public ConfigurationClearCacheTopic(String cacheKey, Boolean everything) {
        this.cacheKey = cacheKey;
        this.everything = everything;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public Boolean getEverything() {
        return everything;
    }
}
