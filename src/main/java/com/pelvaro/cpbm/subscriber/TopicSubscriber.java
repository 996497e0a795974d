/*
 * Declares one receive overload per portal event type, so an implementation handles each event in
 * its own method. Java picks the overload at compile time from the declared type of the argument.
 * A caller holding an event under a wider declared type therefore reaches none of these without a
 * cast. Seven handlers may throw JSONException or UnsupportedEncodingException, which callers must
 * then catch or declare: the five tenant state changes, SubscriptionCreation and UserCreation. The
 * remaining overloads declare no checked exceptions.
 */
package com.pelvaro.cpbm.subscriber;

import com.galvedex.event.AccountConverted;
import com.galvedex.event.CloudServiceEvent;
import com.galvedex.event.CreditCardFraudCheckEvent;
import com.galvedex.event.DepositReceived;
import com.galvedex.event.DeviceFraudDetectionEvent;
import com.galvedex.event.EmailVerified;
import com.galvedex.event.MissingProductEvent;
import com.galvedex.event.PasswordResetRequest;
import com.galvedex.event.PaymentInfoChangeEvent;
import com.galvedex.event.ProvisionResourceFailedEvent;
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

import java.io.UnsupportedEncodingException;

import org.codehaus.jettison.json.JSONException;

/**
 * Callbacks a customization bundle publishes to receive the portal's events, one per event type.
 */
public interface TopicSubscriber {

    void receive(TenantActivation event) throws JSONException, UnsupportedEncodingException;

    void receive(TenantLock event) throws JSONException, UnsupportedEncodingException;

    void receive(TenantSuspension event) throws JSONException, UnsupportedEncodingException;

    void receive(TenantTermination event) throws JSONException, UnsupportedEncodingException;

    void receive(TenantReactivation event) throws JSONException, UnsupportedEncodingException;

    /**
     * SubscriptionCreation is the only subscription event whose handler may throw the checked JSON
     * and encoding exceptions.
     */
    void receive(SubscriptionCreation event) throws JSONException, UnsupportedEncodingException;

    /**
     * Deletion and termination declare no checked exceptions, so implementations must deal with
     * JSON or encoding failures inside the method.
     */
    void receive(SubscriptionDeletion event);

    void receive(SubscriptionTermination event);

    /**
     * UserCreation may throw the same checked exceptions as the tenant events, while UserDeletion
     * below may not.
     */
    void receive(UserCreation event) throws JSONException, UnsupportedEncodingException;

    void receive(UserDeletion event);

    /**
     * This overload and all that follow take no checked exceptions, whatever work the
     * implementation does.
     */
    void receive(CloudServiceEvent event);

    void receive(SubscriptionChangeEvent event);

    void receive(UtilitySubscriptionEvent event);

    void receive(MissingProductEvent event);

    void receive(UserDeactivateEmail userDeactivateEmail);

    void receive(SubscriptionActivation event);

    void receive(AccountConverted event);

    void receive(CreditCardFraudCheckEvent cardFraudCheckEvent);

    void receive(TrialExpiryWarning trialExpiryWarning);

    void receive(TrialSuspended trialSuspended);

    void receive(DeviceFraudDetectionEvent deviceFraudDetectionEvent);

    void receive(ProvisionResourceFailedEvent provisionResourceFailedEvent);

    void receive(PasswordResetRequest request);

    void receive(DepositReceived depositReceivedEvent);

    void receive(PaymentInfoChangeEvent paymentinfochangeevent);

    void receive(VerifyEmailRequest event);

    void receive(EmailVerified event);
}
