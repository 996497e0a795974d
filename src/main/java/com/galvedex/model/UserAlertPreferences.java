/*
 * Persists an extra alert address for a user as a row of user_alert_preferences, with its
 * verification flag, delivery type and audit fields. The address is held only as ciphertext:
 * setEmailAddress encrypts through CryptoUtils and getEmailAddress decrypts with the same seed.
 * The creator, updater, their times and the version number are plain fields that callers fill;
 * nothing here sets them.
 */
package com.galvedex.model;

import com.galvedex.utils.CryptoUtils;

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
 * An additional address a user's alerts are mailed to, with its verification flag. The address
 * is stored in encrypted form (cryptedEmail), as the service layer encrypts it for lookups.
 */
@Entity
@Table(name = "user_alert_preferences")
public class UserAlertPreferences implements EntityBase {

    private static final long serialVersionUID = 1L;

    /** Kind of alert delivery. */
    public enum AlertType {
        /**
         * Stored by ordinal, so EMAIL is 0 and new delivery types go after it.
         */
        EMAIL
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "user_id")
    private User user;

    @Column(name = "crypted_email", length = 1024)
    private String cryptedEmail;

    /**
     * Starts false, so an address counts as unverified until setEmailVerified(true) is called.
     */
    @Column(name = "email_verified")
    private boolean emailVerified;

    @Column(name = "alert_type")
    private AlertType alertType;

    @Column(name = "version")
    private long version;

    @ManyToOne
    @JoinColumn(name = "created_by")
    private User createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    @ManyToOne
    @JoinColumn(name = "updated_by")
    private User updatedBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at")
    private Date updatedAt;

    public Long getId() {
        return id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /** The address; it is stored encrypted, so that lookups match its ciphertext. */
    public String getEmailAddress() {
        // Uses the same seed that setEmailAddress encrypts with, so both calls must change
        // together.
        return CryptoUtils.decrypt(cryptedEmail, CryptoUtils.keyGenerationSeed);
    }

    public void setEmailAddress(String emailAddress) {
        // Replaces only the ciphertext and leaves emailVerified alone, so a changed address keeps
        // the old verification flag unless setEmailVerified is also called.
        this.cryptedEmail = CryptoUtils.encrypt(emailAddress, CryptoUtils.keyGenerationSeed);
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public void setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public AlertType getAlertType() {
        return alertType;
    }

    public void setAlertType(AlertType alertType) {
        this.alertType = alertType;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public User getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(User updatedBy) {
        this.updatedBy = updatedBy;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
