package com.pelvaro.cpbm.jms.topic.service;

import java.io.Serializable;

/**
 * Publishes a message on the topic that every node of the portal listens to.
 */
public interface TopicMessageProducer {

    /**
     * Must be Serializable because it is sent as a JMS object message.
     */
    void send(Serializable message);
}
