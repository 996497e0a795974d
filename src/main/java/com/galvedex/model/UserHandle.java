/*
 * Holds a user's account on one service instance as a persistent entity, and keeps the handle only
 * in encrypted form. The handle's accessor pair encrypts on write and decrypts on read, and the
 * constructor sends the handle through the same encrypting setter, so every path that sets it
 * stores ciphertext. API credentials are a name-to-value map kept in their own table and loaded
 * with the entity. Removal is recorded as a removed timestamp together with the user who removed
 * the handle.
 */
package com.galvedex.model;

import com.galvedex.utils.CryptoUtils;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import java.util.Date;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * The account a user holds on one cloud service instance: the handle the service returned, its
 * state, an error message and the API credentials. Changes are audited against the handle itself.
 */
@SoftDelete
@Entity
@Table(name = "user_handles")
public class UserHandle implements Auditable {

    private static final long serialVersionUID = 1L;

    /** Provisioning state of the handle. */
    public enum State {
        PROVISIONING, ACTIVE, ERROR, INVALID, TERMINATED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "user_id")
    private User user;

    @Column(name = "service_instance_uuid")
    private String serviceInstanceUuid;

    /**
     * Only setHandle writes this field, so it always holds the output of CryptoUtils.encrypt; that
     * ciphertext must fit in the 1024-character column.
     */
    @Column(name = "crypted_handle", length = 1024)
    private String cryptedHandle;

    @Column(name = "state")
    private State state;

    @Column(name = "message", length = 4000)
    private String message;

    /**
     * Loaded eagerly by a separate select rather than a join. The map key is the credential name,
     * so putting a name that already exists replaces its value.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "user_handle_api_credentials", joinColumns = @JoinColumn(name = "user_handle_id"))
    @MapKeyColumn(name = "name")
    @Column(name = "value", length = 4000)
    private Map<String, String> apiCredentials = new HashMap<String, String>();

    @Temporal(TemporalType.TIMESTAMP)
    private Date removed;

    @ManyToOne
    @JoinColumn(name = "removed_by")
    private User removedBy;

    public UserHandle() {
    }

    public UserHandle(User user, String serviceInstanceUuid, String handle, String message, State state) {
        this.user = user;
        this.serviceInstanceUuid = serviceInstanceUuid;
        setHandle(handle);
        this.message = message;
        this.state = state;
    }

    public Long getId() {
        return id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getServiceInstanceUuid() {
        return serviceInstanceUuid;
    }

    public void setServiceInstanceUuid(String serviceInstanceUuid) {
        this.serviceInstanceUuid = serviceInstanceUuid;
    }

    /** The handle; it is stored encrypted, so that lookups match its ciphertext. */
    public String getHandle() {
        // Decrypts on every call and caches nothing, so each read costs one decryption.
        return CryptoUtils.decrypt(cryptedHandle, CryptoUtils.keyGenerationSeed);
    }

    public void setHandle(String handle) {
        this.cryptedHandle = CryptoUtils.encrypt(handle, CryptoUtils.keyGenerationSeed);
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * No setter exists, so the message is fixed by the constructor.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Returns the live map rather than a copy, so callers' puts and removes change the credentials
     * persisted with this handle.
     */
    public Map<String, String> getApiCredentials() {
        return apiCredentials;
    }

    /** Audit entries of a user handle are recorded against the handle itself. */
    public Auditable getTarget() {
        return this;
    }

    public Date getRemoved() {
        return removed;
    }

    public void setRemoved(Date removed) {
        this.removed = removed;
    }

    public User getRemovedBy() {
        return removedBy;
    }

    public void setRemovedBy(User removedBy) {
        this.removedBy = removedBy;
    }
}
