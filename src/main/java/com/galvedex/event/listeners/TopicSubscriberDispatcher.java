package com.galvedex.event.listeners;

import com.galvedex.event.CloudServiceActivation;
import com.galvedex.event.EventPayload;
import com.galvedex.event.ServiceAccountRegisterEvent;
import com.galvedex.event.ServiceUserRegisterEvent;
import com.galvedex.model.ServiceInstance;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.pelvaro.cpbm.platform.spi.BaseConnector;
import com.pelvaro.cpbm.subscriber.TopicSubscriber;
import com.pelvaro.cpbm.subscriber.TopicSubscriber22;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Hands event payloads to the topic subscribers: the one the common customization bundle set and
 * every cloud service connector that is itself a subscriber.
 */
@Component("topicSubscriberDispatcher")
public class TopicSubscriberDispatcher {

    @Autowired
    private CustomizationResourceService customizationResourceService;

    @Autowired
    private ConnectorManagementService connectorManagementService;

    /**
     * The subscribers that have a callback for the payload. The three registration and activation
     * payloads name a service instance: of the connectors only that instance's one gets them, and
     * only subscribers of the TopicSubscriber22 kind have their callbacks.
     */
    public List<TopicSubscriber> getSubscribers(EventPayload payload) {
        // A fresh list on every call; it is empty when no subscriber has a callback for the
        // payload.
        List<TopicSubscriber> subscribers = new ArrayList<TopicSubscriber>();
        String serviceInstanceUuid = getServiceInstanceUuid(payload);
        // A registration or activation payload whose instance uuid is null falls into the
        // broadcast path below. There it is checked against TopicSubscriber's overloads only.
        boolean subscriber22Only = serviceInstanceUuid != null;
        // getMethod matches the exact runtime class only, so a payload subclass finds no overload
        // and gets no subscribers.
        if (!subscriber22Only && !hasCallback(payload)) {
            return subscribers;
        }

        // The custom subscriber, when present, always comes before any connector in the list.
        TopicSubscriber customSubscriber = customizationResourceService.getTopicSubscriberService();
        // For instance payloads, a custom subscriber that is not a TopicSubscriber22 is left out.
        if (customSubscriber != null && (!subscriber22Only || customSubscriber instanceof TopicSubscriber22)) {
            subscribers.add(customSubscriber);
        }

        if (subscriber22Only) {
            // A null connector fails the instanceof check, so nothing is added for an unknown
            // uuid.
            BaseConnector connector = connectorManagementService.getServiceInstance(serviceInstanceUuid);
            if (connector instanceof TopicSubscriber22) {
                subscribers.add((TopicSubscriber) connector);
            }
        } else {
            // Connectors that are not subscribers are skipped. TopicSubscriber22 connectors are
            // included here as well.
            for (ServiceInstance serviceInstance : connectorManagementService.getCloudTypeServiceInstances()) {
                BaseConnector connector = connectorManagementService.getServiceInstance(serviceInstance.getUuid());
                if (connector instanceof TopicSubscriber) {
                    subscribers.add((TopicSubscriber) connector);
                }
            }
        }
        return subscribers;
    }

    /**
     * Calls the subscriber's callback for the payload's type.
     */
    public void deliver(TopicSubscriber subscriber, EventPayload payload) throws Exception {
        // The lookup runs on TopicSubscriber22.class for those subscribers, so the overloads it
        // adds are found. getMethod on it also finds the inherited ones.
        Method receive = callback(subscriber instanceof TopicSubscriber22 ? TopicSubscriber22.class
                : TopicSubscriber.class, payload);
        // A subscriber type without an overload for the payload is passed over without error.
        if (receive == null) {
            return;
        }
        try {
            // The Method belongs to the interface, so invoke runs the subscriber's own
            // implementation.
            receive.invoke(subscriber, payload);
        } catch (InvocationTargetException e) {
            // Unwrapping lets callers see the callback's own exception rather than the reflection
            // wrapper. Reflection access errors still propagate through the throws clause.
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw (Error) e.getCause();
        }
    }

    /** The service instance named by the three TopicSubscriber22 payloads, else null. */
    private String getServiceInstanceUuid(EventPayload payload) {
        // Returns the payload's uuid as it is, which may itself be null.
        if (payload instanceof ServiceUserRegisterEvent) {
            return ((ServiceUserRegisterEvent) payload).getServiceInstanceUuid();
        } else if (payload instanceof ServiceAccountRegisterEvent) {
            return ((ServiceAccountRegisterEvent) payload).getServiceInstanceUuid();
        } else if (payload instanceof CloudServiceActivation) {
            return ((CloudServiceActivation) payload).getCloudServiceInstanceUuid();
        }
        return null;
    }

    /** True when TopicSubscriber has a callback for the payload's type. */
    private boolean hasCallback(EventPayload payload) {
        // Only TopicSubscriber's overloads are consulted, not TopicSubscriber22's.
        return callback(TopicSubscriber.class, payload) != null;
    }

    /** The receive overload of the subscriber type that takes the payload's own class, or null. */
    private static Method callback(Class<? extends TopicSubscriber> subscriberType, EventPayload payload) {
        try {
            // Finds public methods only, including inherited ones, whose single parameter is
            // exactly the payload's class.
            return subscriberType.getMethod("receive", payload.getClass());
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
