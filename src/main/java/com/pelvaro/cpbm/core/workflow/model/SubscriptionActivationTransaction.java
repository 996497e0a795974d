/*
 * Requests a user-scoped move of a subscription from one Subscription.State to another. complete()
 * applies it only if the subscription still has the expected starting state and one of its
 * readiness conditions holds. The provisioned flag is persisted as the text "true" or "false" in
 * the payment_info_initial column and converted back when read. The base tenant is taken from the
 * subscription, so the subscription must be non-null at construction.
 */
package com.pelvaro.cpbm.core.workflow.model;

import com.galvedex.model.Subscription;
import com.galvedex.model.SubscriptionHandle;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/*
 * Subscription Activation Transaction class
 * 					
 */
@Entity
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@DiscriminatorValue("subscriptionActivation")
public class SubscriptionActivationTransaction extends BusinessTransaction {

	private static final long serialVersionUID = 1L;

	/**
	 * JPA constructor. It fixes the scope to USER and leaves the subscription and both states to
	 * be filled on load.
	 */
	public SubscriptionActivationTransaction() {
        this.setScope(Scope.USER);
    }

	/**
	 * Assigns the fields directly rather than through setters. getTenant() is called on the
	 * subscription, so it must not be null.
	 */
	public SubscriptionActivationTransaction(Subscription subscription,
			Subscription.State subscriptionIntialState, Subscription.State subscriptionTargetState, boolean isProvisioned) {
		this.subscription = subscription;
		this.subscriptionInitialState = subscriptionIntialState;
		this.subscriptionTargetState = subscriptionTargetState;
		setScope(Scope.USER);
        this.setTenant(subscription.getTenant());
        setIsProvisioned(isProvisioned);
	}

	/**
	 * Eager, required and not updatable, so a transaction stays tied to the subscription it was
	 * created for.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "discriminator_id", nullable = false, updatable = false)
	@NotNull
	private Subscription subscription;

	@Column(name = "discriminator_initial_state")
	private Subscription.State subscriptionInitialState;
	@Column(name = "discriminator_target_state")
	private Subscription.State subscriptionTargetState;

    /**
     * Defaults to "false", so a transaction whose flag was never set reads as not provisioned.
     */
    @Column(name = "payment_info_initial")
    private String isProvisioned = "false";
	
    public Subscription getSubscription() {
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    public Subscription.State getSubscriptionInitialState() {
        return subscriptionInitialState;
    }

    public void setSubscriptionInitialState(Subscription.State subscriptionIntialState) {
        this.subscriptionInitialState = subscriptionIntialState;
    }

    public Subscription.State getSubscriptionTargetState() {
        return subscriptionTargetState;
    }

    public void setSubscriptionTargetState(Subscription.State subscriptionTargetState) {
        this.subscriptionTargetState = subscriptionTargetState;
    }
    
	/**
	 * Returns true only for the exact lowercase string "true"; any other stored text reads as
	 * false.
	 */
	public boolean isProvisioned() {
		return this.isProvisioned.equals("true");
	}

	/**
	 * Writes one of exactly two strings, keeping the stored column readable by isProvisioned().
	 */
	public void setIsProvisioned(boolean isProvisioned) {
		this.isProvisioned = isProvisioned ? "true" : "false";
	}
	
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result
                + ((subscription == null) ? 0 : subscription.hashCode());
        result = prime
                * result
                + ((subscriptionInitialState == null) ? 0
                        : subscriptionInitialState.hashCode());
        result = prime
                * result
                + ((subscriptionTargetState == null) ? 0
                        : subscriptionTargetState.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        SubscriptionActivationTransaction other = (SubscriptionActivationTransaction) obj;
        if (subscription == null) {
            if (other.subscription != null)
                return false;
        } else if (!subscription.equals(other.subscription))
            return false;
        // Enum states compare by identity, so a null on one side only matches a null on the other.
        if (subscriptionInitialState != other.subscriptionInitialState)
            return false;
        if (subscriptionTargetState != other.subscriptionTargetState)
            return false;
        return true;
    }

    /**
     * Reads the subscription's id, so the subscription must be set.
     */
    @Override
    public String toString() {
        return super.toString()
                + " :SubscriptionStateChangeTransaction [subscriptionId="
                + subscription.getId()
                + ", subscriptionIntialState="
                + subscriptionInitialState + ", subscriptionTargetState="
                + subscriptionTargetState + "]";
    }

    /**
     * Nothing happens unless the current state equals the initial state. After that, any one of
     * three conditions lets the change through: no resource type; not provisioned and not derived
     * from another subscription; or a handle in ACTIVE. Evaluation stops at the first that holds,
     * so getHandle() is reached only when a resource type is set and the middle case fails.
     * Example: the state matches, a resource type is set and the flag is true, so the outcome
     * rests on whether the handle is ACTIVE.
     */
    @Override
    public void complete() {
        if(subscription.getState().equals(subscriptionInitialState) &&
           (subscription.getResourceType() == null || 
            (!this.isProvisioned() && subscription.getDerivedFrom() == null) || 
             subscription.getHandle().getState().equals(SubscriptionHandle.State.ACTIVE))) {
            // The state and activation date are set together, the date being the time of this
            // call.
            subscription.setState(subscriptionTargetState);
            subscription.setActivationDate(new Date());
        }
    }

}
