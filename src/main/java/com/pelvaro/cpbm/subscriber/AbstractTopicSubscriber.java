/*
 * Gives every subscriber callback an empty body, so a concrete subscriber overrides only the
 * events it acts on and ignores the rest. Each receive method returns without doing anything, and
 * the logger is declared but never used. Six callbacks declare JSONException and
 * UnsupportedEncodingException, so only their overrides may throw those checked exceptions; the
 * others may throw none.
 */
package com.pelvaro.cpbm.subscriber;

import com.galvedex.event.AccountConverted;
import com.galvedex.event.CloudServiceActivation;
import com.galvedex.event.CloudServiceEvent;
import com.galvedex.event.CreditCardFraudCheckEvent;
import com.galvedex.event.DepositReceived;
import com.galvedex.event.DeviceFraudDetectionEvent;
import com.galvedex.event.EmailVerified;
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

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;

/**
 * Abstract, so it is only used through subclasses, even though it declares no abstract methods of
 * its own.
 */
public abstract class AbstractTopicSubscriber implements TopicSubscriber22 {
	@SuppressWarnings("unused")
	private static Logger logger = Logger.getLogger(AbstractTopicSubscriber.class);
	/**
	 * Overrides of this callback may throw JSONException or UnsupportedEncodingException because
	 * this method declares them.
	 */
	@Override
	public void receive(TenantActivation event) throws JSONException,
			UnsupportedEncodingException {
		
	}

	@Override
	public void receive(TenantLock event) throws JSONException,
			UnsupportedEncodingException {
		
	}

	@Override
	public void receive(TenantSuspension event) throws JSONException,
			UnsupportedEncodingException {
		
	}

	/**
	 * This callback declares no checked exceptions, so a subclass override cannot throw
	 * JSONException or any other checked exception.
	 */
	@Override
	public void receive(TenantTermination event) {	
	}
	
	/**
	 * Like tenant activation, lock and suspension, reactivation lets overrides throw the JSON and
	 * encoding exceptions.
	 */
	@Override
	public void receive(TenantReactivation event) throws JSONException,
	    UnsupportedEncodingException {
	
	}

	/**
	 * SubscriptionCreation overrides may throw the two checked exceptions, but the deletion,
	 * termination and other subscription callbacks below may not.
	 */
	@Override
	public void receive(SubscriptionCreation event) throws JSONException,
			UnsupportedEncodingException {
		
	}
	
	@Override
	public void receive(SubscriptionDeletion event) {
	}
	
	@Override
	public void receive(SubscriptionTermination event) {
	}

	/**
	 * UserCreation is the last callback in this class that lets overrides throw the JSON and
	 * encoding exceptions, while UserDeletion after it does not.
	 */
	@Override
	public void receive(UserCreation event) throws JSONException,
			UnsupportedEncodingException {
	}

	@Override
	public void receive(UserDeletion event) {
	}
	
	@Override
	public void receive(CloudServiceEvent event) {
	}

	@Override
	public void receive(SubscriptionChangeEvent event) {
	}
	
	@Override
	public void receive(UtilitySubscriptionEvent event) {
	}

	@Override
	public void receive(MissingProductEvent event) {
	}

	@Override
	public void receive(UserDeactivateEmail userDeactivateEmail) {
	}
	
	@Override
	public void receive(SubscriptionActivation event) {
	}

	@Override
	public void receive(AccountConverted event) {
	}
	@Override
	public void receive(CreditCardFraudCheckEvent cardFraudCheckEvent){
	}

	@Override
	public void receive(TrialExpiryWarning trialExpiryWarning) {
	}
	
	@Override
	public void receive(TrialSuspended trialSuspended) {
	}

	@Override
	public void receive(DeviceFraudDetectionEvent deviceFraudDetectionEvent) {
	}

    @Override
    public void receive(ProvisionResourceFailedEvent provisionResourceFailedEvent) {
    }

    @Override
    public void receive(PasswordResetRequest request) {	
    }

    @Override
    public void receive(DepositReceived depositReceivedEvent) {
    }
    
    @Override
    public void receive(PaymentInfoChangeEvent paymentinfochangeevent) {
    }

    @Override
    public void receive(VerifyEmailRequest event) {
    }
    
    @Override
    public void receive(EmailVerified event) {
    }

    /**
     * This callback, the ServiceAccountRegisterEvent one and the CloudServiceActivation one at the
     * end meet the three methods TopicSubscriber22 adds, and like the rest they do nothing.
     */
    @Override
    public void receive(ServiceUserRegisterEvent event) {
    }

    @Override
    public void receive(ServiceAccountRegisterEvent event) {
    }

	@Override
	public void receive(CloudServiceActivation event) {		
	}
}
