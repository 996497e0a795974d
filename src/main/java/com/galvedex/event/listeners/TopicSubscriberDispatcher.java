package com.galvedex.event.listeners;

import com.galvedex.event.AccountConverted;
import com.galvedex.event.CloudServiceActivation;
import com.galvedex.event.CloudServiceEvent;
import com.galvedex.event.CreditCardFraudCheckEvent;
import com.galvedex.event.DepositReceived;
import com.galvedex.event.DeviceFraudDetectionEvent;
import com.galvedex.event.EmailVerified;
import com.galvedex.event.EventPayload;
import com.galvedex.event.MissingProductEvent;
import com.galvedex.event.PasswordResetRequest;
import com.galvedex.event.PaymentInfoChangeEvent;
import com.galvedex.event.ProvisionResourceFailedEvent;
import com.galvedex.event.ServiceAccountRegisterEvent;
import com.galvedex.event.ServiceUserRegisterEvent;
import com.galvedex.event.SubscriptionActivation;
import com.galvedex.event.SubscriptionChangeEvent;
import com.galvedex.event.SubscriptionCreation;
import com.galvedex.event.SubscriptionDeletion;
import com.galvedex.event.SubscriptionTermination;
import com.galvedex.event.TenantActivation;
import com.galvedex.event.TenantLock;
import com.galvedex.event.TenantReactivation;
import com.galvedex.event.TenantSuspension;
import com.galvedex.event.TenantTermination;
import com.galvedex.event.TrialExpiryWarning;
import com.galvedex.event.TrialSuspended;
import com.galvedex.event.UserCreation;
import com.galvedex.event.UserDeactivateEmail;
import com.galvedex.event.UserDeletion;
import com.galvedex.event.UtilitySubscriptionEvent;
import com.galvedex.event.VerifyEmailRequest;
import com.galvedex.model.ServiceInstance;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.pelvaro.cpbm.platform.spi.BaseConnector;
import com.pelvaro.cpbm.subscriber.TopicSubscriber;
import com.pelvaro.cpbm.subscriber.TopicSubscriber22;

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
        List<TopicSubscriber> subscribers = new ArrayList<TopicSubscriber>();
        String serviceInstanceUuid = getServiceInstanceUuid(payload);
        boolean subscriber22Only = serviceInstanceUuid != null;
        if (!subscriber22Only && !hasCallback(payload)) {
            return subscribers;
        }

        TopicSubscriber customSubscriber = customizationResourceService.getTopicSubscriberService();
        if (customSubscriber != null && (!subscriber22Only || customSubscriber instanceof TopicSubscriber22)) {
            subscribers.add(customSubscriber);
        }

        if (subscriber22Only) {
            BaseConnector connector = connectorManagementService.getServiceInstance(serviceInstanceUuid);
            if (connector instanceof TopicSubscriber22) {
                subscribers.add((TopicSubscriber) connector);
            }
        } else {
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
        if (payload instanceof TenantActivation) {
            subscriber.receive((TenantActivation) payload);
        } else if (payload instanceof TenantLock) {
            subscriber.receive((TenantLock) payload);
        } else if (payload instanceof TenantSuspension) {
            subscriber.receive((TenantSuspension) payload);
        } else if (payload instanceof TenantTermination) {
            subscriber.receive((TenantTermination) payload);
        } else if (payload instanceof TenantReactivation) {
            subscriber.receive((TenantReactivation) payload);
        } else if (payload instanceof SubscriptionCreation) {
            subscriber.receive((SubscriptionCreation) payload);
        } else if (payload instanceof SubscriptionDeletion) {
            subscriber.receive((SubscriptionDeletion) payload);
        } else if (payload instanceof SubscriptionTermination) {
            subscriber.receive((SubscriptionTermination) payload);
        } else if (payload instanceof UserCreation) {
            subscriber.receive((UserCreation) payload);
        } else if (payload instanceof UserDeletion) {
            subscriber.receive((UserDeletion) payload);
        } else if (payload instanceof CloudServiceEvent) {
            subscriber.receive((CloudServiceEvent) payload);
        } else if (payload instanceof SubscriptionChangeEvent) {
            subscriber.receive((SubscriptionChangeEvent) payload);
        } else if (payload instanceof UtilitySubscriptionEvent) {
            subscriber.receive((UtilitySubscriptionEvent) payload);
        } else if (payload instanceof MissingProductEvent) {
            subscriber.receive((MissingProductEvent) payload);
        } else if (payload instanceof UserDeactivateEmail) {
            subscriber.receive((UserDeactivateEmail) payload);
        } else if (payload instanceof SubscriptionActivation) {
            subscriber.receive((SubscriptionActivation) payload);
        } else if (payload instanceof AccountConverted) {
            subscriber.receive((AccountConverted) payload);
        } else if (payload instanceof CreditCardFraudCheckEvent) {
            subscriber.receive((CreditCardFraudCheckEvent) payload);
        } else if (payload instanceof TrialExpiryWarning) {
            subscriber.receive((TrialExpiryWarning) payload);
        } else if (payload instanceof TrialSuspended) {
            subscriber.receive((TrialSuspended) payload);
        } else if (payload instanceof DeviceFraudDetectionEvent) {
            subscriber.receive((DeviceFraudDetectionEvent) payload);
        } else if (payload instanceof ProvisionResourceFailedEvent) {
            subscriber.receive((ProvisionResourceFailedEvent) payload);
        } else if (payload instanceof PasswordResetRequest) {
            subscriber.receive((PasswordResetRequest) payload);
        } else if (payload instanceof DepositReceived) {
            subscriber.receive((DepositReceived) payload);
        } else if (payload instanceof PaymentInfoChangeEvent) {
            subscriber.receive((PaymentInfoChangeEvent) payload);
        } else if (payload instanceof VerifyEmailRequest) {
            subscriber.receive((VerifyEmailRequest) payload);
        } else if (payload instanceof EmailVerified) {
            subscriber.receive((EmailVerified) payload);
        } else if (payload instanceof ServiceUserRegisterEvent) {
            ((TopicSubscriber22) subscriber).receive((ServiceUserRegisterEvent) payload);
        } else if (payload instanceof ServiceAccountRegisterEvent) {
            ((TopicSubscriber22) subscriber).receive((ServiceAccountRegisterEvent) payload);
        } else if (payload instanceof CloudServiceActivation) {
            ((TopicSubscriber22) subscriber).receive((CloudServiceActivation) payload);
        }
    }

    /** The service instance named by the three TopicSubscriber22 payloads, else null. */
    private String getServiceInstanceUuid(EventPayload payload) {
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
        return payload instanceof TenantActivation || payload instanceof TenantLock
                || payload instanceof TenantSuspension || payload instanceof TenantTermination
                || payload instanceof TenantReactivation || payload instanceof SubscriptionCreation
                || payload instanceof SubscriptionDeletion || payload instanceof SubscriptionTermination
                || payload instanceof UserCreation || payload instanceof UserDeletion
                || payload instanceof CloudServiceEvent || payload instanceof SubscriptionChangeEvent
                || payload instanceof UtilitySubscriptionEvent || payload instanceof MissingProductEvent
                || payload instanceof UserDeactivateEmail || payload instanceof SubscriptionActivation
                || payload instanceof AccountConverted || payload instanceof CreditCardFraudCheckEvent
                || payload instanceof TrialExpiryWarning || payload instanceof TrialSuspended
                || payload instanceof DeviceFraudDetectionEvent || payload instanceof ProvisionResourceFailedEvent
                || payload instanceof PasswordResetRequest || payload instanceof DepositReceived
                || payload instanceof PaymentInfoChangeEvent || payload instanceof VerifyEmailRequest
                || payload instanceof EmailVerified;
    }
}
