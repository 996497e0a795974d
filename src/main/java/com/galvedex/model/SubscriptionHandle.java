/*
 * Persists one resource that a service instance provisioned for a subscription, as a row of
 * subscription_handles. A handle is built in one of two ways: the short constructor makes it
 * ACTIVE, and the full one takes an explicit state, sub-state, message and data. After that, only
 * the state, the sub-state and the deactivation time and user can change, through setters. The
 * database assigns the id on insert, so getId returns null until the entity is flushed.
 */
package com.galvedex.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The handle of the resource that a service instance provisioned for a subscription, with its
 * state and, for a failed provisioning, the error message.
 */
@Entity
@Table(name = "subscription_handles")
public class SubscriptionHandle implements EntityBase {

    private static final long serialVersionUID = 1L;

    /** Lifecycle of the provisioned resource. */
    public enum State {
        PROVISIONING, ACTIVE, TERMINATED, ERROR
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The join column is not nullable, so a handle must carry its subscription before it is
     * flushed.
     */
    @ManyToOne
    @JoinColumn(name = "subscription_id", nullable = false)
    private Subscription subscription;

    @Column(name = "resource_handle")
    private String resourceHandle;

    @Column(name = "service_instance_uuid")
    private String serviceInstanceUuid;

    @Column(name = "resource_type_name")
    private String resourceTypeName;

    @ManyToOne
    @JoinColumn(name = "created_by")
    private User createdBy;

    @Column(name = "state")
    private State state;

    @Column(name = "sub_state")
    private String subState;

    /**
     * Message and data have no setters. The full constructor fixes them, and the ACTIVE
     * constructor leaves both null.
     */
    @Column(name = "message", length = 4000)
    private String message;

    @Column(name = "data", length = 4000)
    private String data;

    /**
     * Neither constructor sets the deactivation time or user; both stay null until their setters
     * are called.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "deactivated_at")
    private Date deactivatedAt;

    @ManyToOne
    @JoinColumn(name = "deactivated_by")
    private User deactivatedBy;

    /**
     * JPA uses this no-argument constructor to build the rows it loads. It is protected, so
     * application code goes through the public constructors.
     */
    protected SubscriptionHandle() {
    }

    /** An ACTIVE handle of an existing resource. */
    public SubscriptionHandle(Subscription subscription, String resourceHandle, String serviceInstanceUuid,
            String resourceTypeName, User createdBy) {
        // Delegates with state ACTIVE and a null sub-state, message and data.
        this(subscription, resourceHandle, serviceInstanceUuid, resourceTypeName, createdBy, State.ACTIVE, null,
                null, null);
    }

    public SubscriptionHandle(Subscription subscription, String resourceHandle, String serviceInstanceUuid,
            String resourceTypeName, User createdBy, State state, String subState, String message, String data) {
        this.subscription = subscription;
        this.resourceHandle = resourceHandle;
        this.serviceInstanceUuid = serviceInstanceUuid;
        this.resourceTypeName = resourceTypeName;
        this.createdBy = createdBy;
        this.state = state;
        this.subState = subState;
        this.message = message;
        this.data = data;
    }

    public Long getId() {
        return id;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public String getResourceHandle() {
        return resourceHandle;
    }

    public String getServiceInstanceUuid() {
        return serviceInstanceUuid;
    }

    public String getResourceTypeName() {
        return resourceTypeName;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public String getSubState() {
        return subState;
    }

    public void setSubState(String subState) {
        this.subState = subState;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public Date getDeactivatedAt() {
        return deactivatedAt;
    }

    public void setDeactivatedAt(Date deactivatedAt) {
        this.deactivatedAt = deactivatedAt;
    }

    public User getDeactivatedBy() {
        return deactivatedBy;
    }

    public void setDeactivatedBy(User deactivatedBy) {
        this.deactivatedBy = deactivatedBy;
    }
}
