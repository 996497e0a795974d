/*
 * Applies cache-clear broadcasts on the local node. Each incoming JMS object message is unwrapped
 * and routed by the subclass of ClearCacheTopic it carries: configuration messages go to the
 * configuration service, channel messages go to the channel service, and each call passes the
 * everything flag and the cache key. Any other payload type passes with no effect.
 */
package com.pelvaro.cpbm.jms.topic.service.impl;

import com.galvedex.service.ChannelService;
import com.galvedex.service.ConfigurationService;
import com.pelvaro.cpbm.jms.topic.ChannelClearCacheTopic;
import com.pelvaro.cpbm.jms.topic.ConfigurationClearCacheTopic;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Receives the cache-clear messages of the topic and drops the named entries on this node.
 */
public class ClearCacheTopicListener implements MessageListener {

    @Autowired
    private ConfigurationService configurationService;

    @Autowired
    private ChannelService channelService;

    @Override
    public void onMessage(Message message) {
        try {
            // The cast assumes an ObjectMessage; any other kind of message fails with a
            // ClassCastException before getObject runs.
            Object topic = ((ObjectMessage) message).getObject();
            if (topic instanceof ConfigurationClearCacheTopic) {
                ConfigurationClearCacheTopic clear = (ConfigurationClearCacheTopic) topic;
                configurationService.clearConfigurationCacheByKey(clear.getEverything(), clear.getCacheKey());
            } else if (topic instanceof ChannelClearCacheTopic) {
                ChannelClearCacheTopic clear = (ChannelClearCacheTopic) topic;
                channelService.clearCacheByKey(clear.getEverything(), clear.getCacheKey());
            }
        } catch (JMSException e) {
            // The checked JMSException from getObject is rethrown unchecked, because onMessage
            // cannot declare it.
            throw new IllegalStateException(e);
        }
    }
}
