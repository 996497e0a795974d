/*
 * JPA entity for a subscription in the subscriptions table. It links tenant, user, product bundle,
 * service instance and resource type, and holds a lifecycle state, dates, configuration JSON and
 * pre-authorization data. Its SubscriptionHandle set cascades all operations; getActiveHandle and
 * getHandle choose one handle from it by state and by id, and getConfigurationMap turns the stored
 * JSON into a map. Fields marked @Transient (entitlements, charges and custom-field maps) are not
 * persisted and hold only what a caller sets.
 */
package com.galvedex.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

/**
 * A user's subscription to a product bundle (or, without a bundle, a utility subscription) on a
 * service instance. The resources provisioned for it are tracked by its subscription handles.
 */
@Entity
@Table(name = "subscriptions")
public class Subscription implements Customizable {

    private static final long serialVersionUID = 1L;

    /** Lifecycle of a subscription. */
    public enum State {
        NEW, ACTIVE, EXPIRED, CANCELED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A random UUID is assigned at construction, so each new instance has one before it is saved;
     * loading from the database overwrites it with the stored value. The schema keeps it unique
     * and non-null.
     */
    @Column(name = "uuid", nullable = false, unique = true, length = 64)
    private String uuid = UUID.randomUUID().toString();

    @ManyToOne
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    @ManyToOne
    @JoinColumn(name = "user_id")
    private User user;

    @ManyToOne
    @JoinColumn(name = "product_bundle_id")
    private ProductBundle productBundle;

    @ManyToOne
    @JoinColumn(name = "service_instance_id")
    private ServiceInstance serviceInstance;

    @ManyToOne
    @JoinColumn(name = "resource_type_id")
    private ServiceResourceType resourceType;

    private State state = State.NEW;

    @Column(name = "activation_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date activationDate;

    @Column(name = "termination_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date terminationDate;

    @Column(name = "next_renewal_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date nextRenewalDate;

    /**
     * Must be a JSON object whenever it is non-blank, since getConfigurationMap casts the parsed
     * value to JSONObject.
     */
    @Lob
    @Column(name = "configuration_data")
    private String configurationData;

    /**
     * May point at another Subscription row; nothing here follows or checks that chain.
     */
    @ManyToOne
    @JoinColumn(name = "derived_from_id")
    private Subscription derivedFrom;

    @Column(name = "pre_auth_trans_id")
    private String preAuthTransId;

    @Column(name = "pre_auth_amount", precision = 19, scale = 4)
    private BigDecimal preAuthAmount;

    /**
     * Inverse side: each handle's own subscription field writes the foreign key, so adding a
     * handle to this set does not by itself link it in the database.
     */
    @OneToMany(mappedBy = "subscription", cascade = CascadeType.ALL)
    private Set<SubscriptionHandle> subscriptionHandles = new HashSet<SubscriptionHandle>();

    /**
     * Stamped with the construction time; as with uuid, loading replaces it with the stored value.
     */
    @Column(name = "created_at")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdAt = new Date();

    @ManyToOne
    @JoinColumn(name = "created_by")
    private User createdBy;

    @ManyToOne
    @JoinColumn(name = "updated_by")
    private User updatedBy;

    /** Entitlements of the bundle as of the subscription's billing period; filled by the service. */
    @Transient
    private List<Entitlement> effectiveEntitlements;

    /**
     * Like the other transient charge and entitlement fields, this is never persisted and stays
     * null until a caller sets it.
     */
    @Transient
    private RateCardCharge recurringCharge;

    @Transient
    private RateCardCharge nonRecurringCharge;

    @Transient
    private List<ProductCharge> utilityCharges;

    /**
     * Transient but initialised to an empty map, unlike the charge fields, so callers can put
     * entries without a null check.
     */
    @Transient
    private Map<String, String> customFieldMap = new HashMap<String, String>();

    @Transient
    private Map<String, CustomField> customFieldInfo = new HashMap<String, CustomField>();

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    /** The public parameter identifying the subscription, i.e. its uuid. */
    public String getParam() {
        return uuid;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ProductBundle getProductBundle() {
        return productBundle;
    }

    public void setProductBundle(ProductBundle productBundle) {
        this.productBundle = productBundle;
    }

    public ServiceInstance getServiceInstance() {
        return serviceInstance;
    }

    public void setServiceInstance(ServiceInstance serviceInstance) {
        this.serviceInstance = serviceInstance;
    }

    public ServiceResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ServiceResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Date getActivationDate() {
        return activationDate;
    }

    public void setActivationDate(Date activationDate) {
        this.activationDate = activationDate;
    }

    public Date getTerminationDate() {
        return terminationDate;
    }

    public void setTerminationDate(Date terminationDate) {
        this.terminationDate = terminationDate;
    }

    public Date getNextRenewalDate() {
        return nextRenewalDate;
    }

    public void setNextRenewalDate(Date nextRenewalDate) {
        this.nextRenewalDate = nextRenewalDate;
    }

    public String getConfigurationData() {
        return configurationData;
    }

    public void setConfigurationData(String configurationData) {
        this.configurationData = configurationData;
    }

    /**
     * The configuration data (a JSON object) as a map of name to value; empty when there is none.
     */
    public Map<String, String> getConfigurationMap() {
        Map<String, String> map = new HashMap<String, String>();
        // Null or whitespace-only data gives an empty map rather than a parse error.
        if (configurationData != null && configurationData.trim().length() > 0) {
            // If the text parses to a JSON array rather than an object, this cast throws
            // ClassCastException.
            JSONObject json = (JSONObject) JSONSerializer.toJSON(configurationData);
            for (Iterator<?> keys = json.keys(); keys.hasNext();) {
                String key = (String) keys.next();
                // getString turns non-string values into text, so {"cpu":2} gives the entry "cpu"
                // to "2".
                map.put(key, json.getString(key));
            }
        }
        return map;
    }

    public Subscription getDerivedFrom() {
        return derivedFrom;
    }

    public void setDerivedFrom(Subscription derivedFrom) {
        this.derivedFrom = derivedFrom;
    }

    public String getPreAuthTransId() {
        return preAuthTransId;
    }

    public void setPreAuthTransId(String preAuthTransId) {
        this.preAuthTransId = preAuthTransId;
    }

    public BigDecimal getPreAuthAmount() {
        return preAuthAmount;
    }

    public void setPreAuthAmount(BigDecimal preAuthAmount) {
        this.preAuthAmount = preAuthAmount;
    }

    public Set<SubscriptionHandle> getSubscriptionHandles() {
        return subscriptionHandles;
    }

    public void setSubscriptionHandles(Set<SubscriptionHandle> subscriptionHandles) {
        this.subscriptionHandles = subscriptionHandles;
    }

    public void addHandle(SubscriptionHandle handle) {
        // Adds to the in-memory set only; the handle's back-reference must also be set for the
        // link to persist.
        subscriptionHandles.add(handle);
    }

    /**
     * The live handle (ACTIVE or PROVISIONING; the newest if several), or null.
     */
    public SubscriptionHandle getActiveHandle() {
        // Starts at null; isNewer treats any handle as newer than null, so the first live handle
        // is taken and is replaced only by a newer live one.
        SubscriptionHandle active = null;
        for (SubscriptionHandle handle : subscriptionHandles) {
            // Handles in any other state are skipped here; getHandle falls back to them only when
            // no live handle exists.
            if ((handle.getState() == SubscriptionHandle.State.ACTIVE
                    || handle.getState() == SubscriptionHandle.State.PROVISIONING) && isNewer(handle, active)) {
                active = handle;
            }
        }
        return active;
    }

    /**
     * The live handle if there is one, otherwise the newest handle (null without handles).
     */
    public SubscriptionHandle getHandle() {
        // A live handle wins even over a newer one in another state: with id 5 ACTIVE and id 7 in
        // another state, the result is id 5.
        SubscriptionHandle handle = getActiveHandle();
        if (handle == null) {
            // Same newest-handle rule as getActiveHandle, applied across all states; an empty set
            // leaves the result null.
            for (SubscriptionHandle candidate : subscriptionHandles) {
                if (isNewer(candidate, handle)) {
                    handle = candidate;
                }
            }
        }
        return handle;
    }

    /**
     * Orders handles by id, with a higher id counting as newer. A handle without an id, not yet
     * saved, counts as newer than any saved one. Between two unsaved handles the current one is
     * kept: with ids 3 and null, the null-id handle is chosen.
     */
    private static boolean isNewer(SubscriptionHandle candidate, SubscriptionHandle current) {
        if (current == null) {
            return true;
        }
        if (candidate.getId() == null || current.getId() == null) {
            return candidate.getId() == null && current.getId() != null;
        }
        // Both ids are non-null here, so the Long values unbox and compare: 12 > 9 makes the id-12
        // handle newer.
        return candidate.getId() > current.getId();
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public User getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(User updatedBy) {
        this.updatedBy = updatedBy;
    }

    public List<Entitlement> getEffectiveEntitlements() {
        return effectiveEntitlements;
    }

    public void setEffectiveEntitlements(List<Entitlement> effectiveEntitlements) {
        this.effectiveEntitlements = effectiveEntitlements;
    }

    public RateCardCharge getRecurringCharge() {
        return recurringCharge;
    }

    public void setRecurringCharge(RateCardCharge recurringCharge) {
        this.recurringCharge = recurringCharge;
    }

    public RateCardCharge getNonRecurringCharge() {
        return nonRecurringCharge;
    }

    public void setNonRecurringCharge(RateCardCharge nonRecurringCharge) {
        this.nonRecurringCharge = nonRecurringCharge;
    }

    public List<ProductCharge> getUtilityCharges() {
        return utilityCharges;
    }

    public void setUtilityCharges(List<ProductCharge> utilityCharges) {
        this.utilityCharges = utilityCharges;
    }

    public Map<String, String> getCustomFieldMap() {
        return customFieldMap;
    }

    public void setCustomFieldMap(Map<String, String> customFieldMap) {
        this.customFieldMap = customFieldMap;
    }

    public Map<String, CustomField> getCustomFieldInfo() {
        return customFieldInfo;
    }

    public void setCustomFieldInfo(Map<String, CustomField> customFieldInfo) {
        this.customFieldInfo = customFieldInfo;
    }
}
