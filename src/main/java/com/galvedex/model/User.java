/*
 * Persists a portal user and holds its credentials. setClearPassword stores a bcrypt hash, draws a
 * new random salt and keeps the clear text in memory. authenticate checks a candidate against
 * either a bcrypt hash or a salted SHA-256 hash, choosing by the stored prefix. getAuthorization
 * derives a string for one generation time from the uuid, the api key and the password hash.
 * Authorities come from the profile's authority scopes, filtered by service when one is given.
 * equals and hashCode rest on the uuid, which is drawn at construction, and never on the database
 * id.
 */
package com.galvedex.model;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Formula;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * A portal user of a tenant, with its profile (and so its authorities), contact details,
 * credentials and service handles. Account holder type 4.
 */
@SoftDelete
@Entity
@Table(name = "users")
public class User implements AccountHolder, Customizable {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by setClearPassword and authenticate. Its hashes begin with "$2", the prefix
     * authenticate uses to tell them from the SHA-256 form.
     */
    private static final BCryptPasswordEncoder PASSWORD_ENCODER = new BCryptPasswordEncoder();

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Drawn when the object is built, so a new user has it before any insert. No setter is shown,
     * so it stays fixed, which keeps equals and hashCode stable while a user sits in a hash set.
     */
    @Column(name = "uuid", nullable = false, unique = true, length = 64)
    private String uuid = UUID.randomUUID().toString();

    @Column(name = "username", nullable = false)
    private String username;

    @Column(name = "first_name")
    private String firstName;

    @Column(name = "last_name")
    private String lastName;

    @Column(name = "email")
    private String email;

    @Column(name = "phone")
    private String phone;

    @ManyToOne
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    /**
     * The only source of authorities for both getAuthorities methods; a user without a profile has
     * none.
     */
    @ManyToOne
    @JoinColumn(name = "profile_id")
    private Profile profile;

    @Column(name = "locale")
    private Locale locale;

    @Column(name = "time_zone")
    private String timeZone;

    /**
     * Together with locked, this drives the state formula below. locked is tested first, so a user
     * that is both locked and enabled reads LOCKED.
     */
    @Column(name = "enabled")
    private boolean enabled;

    @Column(name = "locked")
    private boolean locked;

    @Column(name = "email_verified")
    private boolean emailVerified;

    @Column(name = "trial")
    private boolean trial;

    @Column(name = "failed_login_attempts")
    private int failedLoginAttempts;

    /** The state the user list filters on, read from the flags: LOCKED, ACTIVE or INACTIVE. */
    @Formula("case when locked = 1 then 'LOCKED' when enabled = 1 then 'ACTIVE' else 'INACTIVE' end")
    private String state;

    @Column(name = "password")
    private String password;

    /**
     * Read only by hash, the SHA-256 branch of authenticate, and redrawn on each setClearPassword.
     */
    @Column(name = "salt")
    private String salt;

    @Column(name = "api_key")
    private String apiKey;

    @Column(name = "secret_key")
    private String secretKey;

    /**
     * Precision 19 with scale 4 leaves 15 digits before the decimal point and 4 after it.
     */
    @Column(name = "spend_budget", precision = 19, scale = 4)
    private BigDecimal spendBudget;

    @ManyToOne
    @JoinColumn(name = "created_by")
    private User createdBy;

    @ManyToOne
    @JoinColumn(name = "updated_by")
    private User updatedBy;

    /** Loaded with the user: the services read them from users their session no longer holds. */
    @OneToMany(mappedBy = "user", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    private Set<UserHandle> userHandles = new HashSet<UserHandle>();

    @Temporal(TemporalType.TIMESTAMP)
    private Date removed;

    @ManyToOne
    @JoinColumn(name = "removed_by")
    private User removedBy;

    /** The clear password last set, kept only in memory for the directory server update. */
    @Transient
    private String ldapPassword;

    @Transient
    private Map<String, String> customFieldMap = new HashMap<String, String>();

    /**
     * Not persisted, like customFieldMap: both start empty in every instance, loaded ones
     * included.
     */
    @Transient
    private Map<String, CustomField> customFieldInfo = new HashMap<String, CustomField>();

    public Long getId() {
        return id;
    }

    public int getAccountHolderType() {
        return USER_TYPE;
    }

    public String getAccontHolderName() {
        return username;
    }

    public String getUuid() {
        return uuid;
    }

    /** The public parameter identifying the user, i.e. its uuid. */
    public String getParam() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public void setUserName(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    /** A user comes in through the channel of its tenant. */
    public Channel getSourceChannel() {
        // Null when the user has no tenant.
        return tenant == null ? null : tenant.getSourceChannel();
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    /** The authorities granted through the user's profile. */
    public Collection<GrantedAuthority> getAuthorities() {
        // Builds one SimpleGrantedAuthority per profile authority, named by its scope's authority
        // string. No profile gives an empty list, and duplicates are kept.
        List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
        if (profile != null) {
            for (ProfileAuthority profileAuthority : profile.getAuthorityList()) {
                authorities.add(new SimpleGrantedAuthority(profileAuthority.getAuthorityScope().getAuthority()));
            }
        }
        return authorities;
    }

    /** The authorities granted through the user's profile that belong to the given service. */
    public List<Authority> getAuthorities(Service service) {
        List<Authority> authorities = new ArrayList<Authority>();
        if (profile != null) {
            for (ProfileAuthority profileAuthority : profile.getAuthorityList()) {
                Service authorityService = profileAuthority.getAuthorityScope().getCpbmService();
                // Services match by id, not by instance, so a copy loaded in another session still
                // matches. Scopes with no service are skipped, and the given service is read only
                // when some scope has one.
                if (authorityService != null && authorityService.getId().equals(service.getId())) {
                    authorities.add(profileAuthority.getAuthorityScope());
                }
            }
        }
        return authorities;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public void setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public boolean isTrial() {
        return trial;
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    public int getFailedLoginAttempts() {
        return failedLoginAttempts;
    }

    public void setFailedLoginAttempts(int failedLoginAttempts) {
        this.failedLoginAttempts = failedLoginAttempts;
    }

    /**
     * Sets a new password: its bcrypt hash is stored, and a fresh salt is drawn for the LDAP
     * password, which keeps the clear password in memory. A blank password is rejected.
     */
    public void setClearPassword(String clearPassword) {
        // Checked before any field changes, so a rejected password leaves the user exactly as it
        // was.
        if (StringUtils.isBlank(clearPassword)) {
            throw new IllegalArgumentException("Password cannot be blank");
        }
        // A new salt on every call: 16 random bytes give 32 hex characters. bcrypt keeps its own
        // salt inside its hash, so this salt serves only the SHA-256 form in hash.
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        this.salt = new String(org.apache.commons.codec.binary.Hex.encodeHex(bytes));
        this.password = PASSWORD_ENCODER.encode(clearPassword);
        // Transient, so it is lost when the user is reloaded; getLdapPassword returns it only on
        // this same instance.
        this.ldapPassword = clearPassword;
    }

    /**
     * True when the given clear password matches the stored hash: a bcrypt hash, or one that an
     * earlier password change stored as the salted SHA-256 hash.
     */
    public boolean authenticate(String clearPassword) {
        // A null on either side gives false. A stored value starting with "$2" is checked with
        // bcrypt. Any other stored value is compared with hash of the candidate: for example,
        // candidate "pw" with salt "ab" is hashed as SHA-256 of "pw{ab}". That branch uses the
        // current salt field, so it matches only a hash made with that same salt.
        return password != null && clearPassword != null && (password.startsWith("$2")
                ? PASSWORD_ENCODER.matches(clearPassword, password) : password.equals(hash(clearPassword)));
    }

    /**
     * The authorization string for a generation time: a SHA-256 over the uuid, the api key, the
     * password hash and the time, so it changes with any of them.
     */
    public String getAuthorization(long generationTime) {
        // The parts are joined with colons: uuid u, api key k, password hash h and time 1000 give
        // the hex SHA-256 of "u:k:h:1000". A checker must recompute it with the same time, which
        // is why the time travels with the string. Changing the password or the api key makes
        // every earlier string stop matching.
        return DigestUtils.sha256Hex(uuid + ":" + apiKey + ":" + password + ":" + generationTime);
    }

    private String hash(String clearPassword) {
        // The SHA-256 form: the clear password followed by the salt in braces, returned as 64 hex
        // characters.
        return DigestUtils.sha256Hex(clearPassword + "{" + salt + "}");
    }

    /**
     * Null on a loaded user until setClearPassword runs on that same instance.
     */
    public String getLdapPassword() {
        return ldapPassword;
    }

    public String getSalt() {
        return salt;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public BigDecimal getSpendBudget() {
        return spendBudget;
    }

    public void setSpendBudget(BigDecimal spendBudget) {
        this.spendBudget = spendBudget;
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

    public Set<UserHandle> getUserHandles() {
        return userHandles;
    }

    public void setUserHandles(Set<UserHandle> userHandles) {
        this.userHandles = userHandles;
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
        this.customFieldMap = customFieldMap;
    }

    public Map<String, CustomField> getCustomFieldInfo() {
        return customFieldInfo;
    }

    public void setCustomFieldInfo(Map<String, CustomField> customFieldInfo) {
        this.customFieldInfo = customFieldInfo;
    }

    @Override
    public boolean equals(Object other) {
        // Equality is by uuid alone, so two instances of the same row from different sessions are
        // equal, and the id plays no part. Any object that is not a User gives false.
        return other instanceof User && getUuid().equals(((User) other).getUuid());
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since both read only the uuid.
        return getUuid().hashCode();
    }
}
