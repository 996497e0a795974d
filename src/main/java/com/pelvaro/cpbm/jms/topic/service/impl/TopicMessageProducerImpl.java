package com.pelvaro.cpbm.jms.topic.service.impl;

import com.pelvaro.cpbm.jms.topic.service.TopicMessageProducer;

import java.io.Serializable;

import org.springframework.jms.core.JmsTemplate;

/**
 * Sends each message as an object message to the template's default topic.
 */
public class TopicMessageProducerImpl implements TopicMessageProducer {

    private JmsTemplate jmsTemplate;

    public void setJmsTemplate(JmsTemplate jmsTemplate) {
        this.jmsTemplate = jmsTemplate;
    }

    @Override
    public void send(Serializable message) {
        // Uses the template's default destination and message converter. Without a default
        // destination, JmsTemplate throws IllegalStateException.
        jmsTemplate.convertAndSend(message);
    }
}
