package com.pelvaro.cpbm.jms.topic;

/**
 * Tells every node to drop a cached channel, or all of them.
 */
public class ChannelClearCacheTopic extends ClearCacheTopic {

    private static final long serialVersionUID = 1L;

    /**
     * The listener tells this type apart by its class and hands it to ChannelService.
     */
    public ChannelClearCacheTopic(String cacheKey, Boolean everything) {
        super(cacheKey, everything);
    }
}
