/*
 * Persists a tenant's account on one service instance as a row of tenant_handles, with its API
 * credentials in a separate name/value table. The handle string is held only in encrypted form:
 * setHandle encrypts through CryptoUtils and getHandle decrypts with the same key seed. State and
 * message come from the constructor, and message has no setter. State, the shared flag and the
 * removal pair can change later.
 */
package com.galvedex.model;

import com.galvedex.utils.CryptoUtils;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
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

/**
 * The account a tenant holds on one cloud service instance: the handle the service returned
 * (stored in encrypted form as cryptedHandle), its state and the API credentials.
 */
@SoftDelete
@Entity
@Table(name = "tenant_handles")
public class TenantHandle implements EntityBase {

    private static final long serialVersionUID = 1L;

    /** Provisioning state of the handle. */
    public enum State {
        /**
         * Stored by ordinal (PROVISIONING 0, ACTIVE 1, ERROR 2), so the order must be kept.
         */
        PROVISIONING, ACTIVE, ERROR
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    @Column(name = "service_instance_uuid")
    private String serviceInstanceUuid;

    /**
     * Holds ciphertext, sized for 1024 characters; the plain handle is never kept in a field.
     */
    @Column(name = "crypted_handle", length = 1024)
    private String cryptedHandle;

    @Column(name = "state")
    private State state;

    @Column(name = "message", length = 4000)
    private String message;

    /**
     * Defaults to false for new handles.
     */
    @Column(name = "shared")
    private boolean shared;

    /**
     * Stored as an element collection in tenant_handle_api_credentials, linked by the
     * tenant_handle_id column, with one row per name and values of up to 4000 characters.
     */
    @ElementCollection
    @CollectionTable(name = "tenant_handle_api_credentials", joinColumns = @JoinColumn(name = "tenant_handle_id"))
    @MapKeyColumn(name = "name")
    @Column(name = "value", length = 4000)
    private Map<String, String> apiCredentials = new HashMap<String, String>();

    @Temporal(TemporalType.TIMESTAMP)
    private Date removed;

    @ManyToOne
    @JoinColumn(name = "removed_by")
    private User removedBy;

    public TenantHandle() {
    }

    /**
     * A handle of a tenant on a service instance; the given account configuration is kept as the
     * handle's credential map.
     */
    public TenantHandle(Tenant tenant, String serviceInstanceUuid, Map<String, String> accountConfig, State state,
            String message) {
        this.tenant = tenant;
        this.serviceInstanceUuid = serviceInstanceUuid;
        // putAll copies the entries, so later changes to the caller's map don't reach the handle.
        // A null config leaves the credentials empty.
        if (accountConfig != null) {
            this.apiCredentials.putAll(accountConfig);
        }
        // The constructor does not set the handle itself; setHandle must be called to fill
        // cryptedHandle.
        this.state = state;
        this.message = message;
    }

    public Long getId() {
        return id;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public String getServiceInstanceUuid() {
        return serviceInstanceUuid;
    }

    public void setServiceInstanceUuid(String serviceInstanceUuid) {
        this.serviceInstanceUuid = serviceInstanceUuid;
    }

    /** The handle; it is stored encrypted, so that lookups match its ciphertext. */
    public String getHandle() {
        // Decrypts with the same seed that setHandle passes to encrypt, so both must change
        // together.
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

    public String getMessage() {
        return message;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public Map<String, String> getApiCredentials() {
        // Returns the live map; for a managed entity, changes to it are written as rows of the
        // credentials table.
        return apiCredentials;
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
