package com.pelvaro.cpbm.jms.topic;

import java.io.Serializable;

/**
 * Tells every node to drop a cached entry, or all of them; the subclass names the cache.
 */
public abstract class ClearCacheTopic implements Serializable {

    /**
     * Sent serialized to every node, so all nodes need a compatible class. Keep this id in step
     * with field changes.
     */
    private static final long serialVersionUID = 1L;

    private final String cacheKey;

    private final Boolean everything;

    protected ClearCacheTopic(String cacheKey, Boolean everything) {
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
