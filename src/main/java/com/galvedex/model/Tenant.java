/*
 * Persists a customer account as a row of tenants and reports itself as account holder type
 * TENANT_TYPE, with the tenant name as holder name. A random UUID string and the creation time are
 * assigned when the object is constructed. That UUID is the public parameter and the only input to
 * equals and hashCode. Users, handles and promotions are inverse one-to-many collections owned by
 * the tenant field of those entities. The extra billing information is a cascaded one-to-one, and
 * the custom field map lives only in memory.
 */
package com.galvedex.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * A customer account: its owner and users, account type, source channel, currency, state and
 * spend limits. Account holder type 1.
 */
@SoftDelete
@Entity
@Table(name = "tenants")
public class Tenant implements AccountHolder, Customizable {

    private static final long serialVersionUID = 1L;

    /** Life-cycle state of the account. */
    public enum State {
        NEW, ACTIVE, LOCKED, SUSPENDED, TERMINATED;

        /**
         * Exposes name() as a bean property, for callers that read values through getters.
         */
        public String getName() {
            return name();
        }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Field initializers run for every instance, so a tenant that JPA loads briefly holds a fresh
     * UUID until the stored one overwrites it.
     */
    @Column(name = "uuid", nullable = false, unique = true, length = 64)
    private String uuid = UUID.randomUUID().toString();

    @Column(name = "name")
    private String name;

    @Column(name = "account_id")
    private String accountId;

    @ManyToOne
    @JoinColumn(name = "account_type_id")
    private AccountType accountType;

    @ManyToOne
    @JoinColumn(name = "source_channel_id")
    private Channel sourceChannel;

    @ManyToOne
    @JoinColumn(name = "catalog_id")
    private Catalog catalog;

    @ManyToOne
    @JoinColumn(name = "owner_id")
    private User owner;

    @ManyToOne
    @JoinColumn(name = "currency")
    private CurrencyValue currency;

    /**
     * A new tenant starts as NEW unless set otherwise.
     */
    @Column(name = "state")
    private State state = State.NEW;

    @Embedded
    private Address address;

    /**
     * Cascade ALL makes persisting, merging or removing the tenant do the same to its extra
     * information.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "tenant_extra_information_id")
    private TenantExtraInformation tenantExtraInformation;

    /**
     * Precision 19 with scale 4 leaves 15 digits before the point; a value such as 250.5 is stored
     * as 250.5000.
     */
    @Column(name = "spend_limit", precision = 19, scale = 4)
    private BigDecimal spendLimit;

    @Column(name = "spend_budget", precision = 19, scale = 4)
    private BigDecimal spendBudget;

    /**
     * A primitive int, so it starts at 0 and cannot be null.
     */
    @Column(name = "payment_alerts_counter")
    private int paymentAlertsCounter;

    @Column(name = "username_suffix")
    private String usernameSuffix;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt = new Date();

    /**
     * This is the inverse side of the user-to-tenant mapping. Adding a user to this list alone
     * does not store the link; the user's tenant field must be set.
     */
    @OneToMany(mappedBy = "tenant")
    private List<User> allUsers = new ArrayList<User>();

    @OneToMany(mappedBy = "tenant")
    private Set<TenantHandle> tenantHandles = new HashSet<TenantHandle>();

    @OneToMany(mappedBy = "tenant")
    private List<TenantPromotion> tenantPromotions = new ArrayList<TenantPromotion>();

    @Temporal(TemporalType.TIMESTAMP)
    private Date removed;

    @ManyToOne
    @JoinColumn(name = "removed_by")
    private User removedBy;

    /**
     * Not persisted. It starts empty on each instance and holds only what callers put in.
     */
    @Transient
    private Map<String, String> customFieldMap = new HashMap<String, String>();

    public Long getId() {
        return id;
    }

    public int getAccountHolderType() {
        return TENANT_TYPE;
    }

    public String getAccontHolderName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    /** The public parameter identifying the tenant, i.e. its uuid. */
    public String getParam() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
    }

    public Channel getSourceChannel() {
        return sourceChannel;
    }

    public void setSourceChannel(Channel sourceChannel) {
        this.sourceChannel = sourceChannel;
    }

    public Catalog getCatalog() {
        return catalog;
    }

    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public CurrencyValue getCurrency() {
        return currency;
    }

    public void setCurrency(CurrencyValue currency) {
        this.currency = currency;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public TenantExtraInformation getTenantExtraInformation() {
        return tenantExtraInformation;
    }

    public void setTenantExtraInformation(TenantExtraInformation tenantExtraInformation) {
        this.tenantExtraInformation = tenantExtraInformation;
    }

    public BigDecimal getSpendLimit() {
        return spendLimit;
    }

    public void setSpendLimit(BigDecimal spendLimit) {
        this.spendLimit = spendLimit;
    }

    public BigDecimal getSpendBudget() {
        return spendBudget;
    }

    public void setSpendBudget(BigDecimal spendBudget) {
        this.spendBudget = spendBudget;
    }

    public int getPaymentAlertsCounter() {
        return paymentAlertsCounter;
    }

    public void setPaymentAlertsCounter(int paymentAlertsCounter) {
        this.paymentAlertsCounter = paymentAlertsCounter;
    }

    public String getUsernameSuffix() {
        return usernameSuffix;
    }

    public void setUsernameSuffix(String usernameSuffix) {
        this.usernameSuffix = usernameSuffix;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /** Every user of the tenant, removed ones included. */
    public List<User> getAllUsers() {
        // Returns the live mapped list, not a copy, so changes to it alter the entity's
        // collection.
        return allUsers;
    }

    /** The users of the tenant that are not removed. */
    public List<User> getUsers() {
        // Builds a new list on each call, keeping the users whose removal time is null. For three
        // users of whom one has a removal date, it returns the other two. Changes to the result
        // don't touch allUsers.
        List<User> users = new ArrayList<User>();
        for (User user : allUsers) {
            if (user.getRemoved() == null) {
                users.add(user);
            }
        }
        return users;
    }

    public Set<TenantHandle> getTenantHandles() {
        return tenantHandles;
    }

    /** The promotions the tenant redeemed, ended ones included. */
    public List<TenantPromotion> getTenantPromotions() {
        return tenantPromotions;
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

    public Map<String, String> getCustomFieldMap() {
        return customFieldMap;
    }

    public void setCustomFieldMap(Map<String, String> customFieldMap) {
        // Replaces the map reference; passing null here makes later getCustomFieldMap calls return
        // null.
        this.customFieldMap = customFieldMap;
    }

    /** Tenants are equal when their uuids are, so that copies loaded in other sessions match. */
    @Override
    public boolean equals(Object other) {
        // The uuid column is non-null and every constructed tenant gets a uuid, so getUuid is
        // expected to be non-null. A null or non-Tenant argument fails the instanceof test and
        // returns false.
        return other instanceof Tenant && getUuid().equals(((Tenant) other).getUuid());
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since both use only the uuid.
        return getUuid().hashCode();
    }
}
