/*
 * Persists a tenant's trial as a row of trial_accounts: the expiry time, the current state and the
 * time of the last change. A new trial starts ACTIVE. The expiry and last-change times stay null
 * until callers set them, and nothing here moves the state on its own.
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
 * The trial of a tenant: when it expires and its state. The state is stored by ordinal, which
 * TrialServiceImpl's query relies on.
 */
@Entity
@Table(name = "trial_accounts")
public class TrialAccount implements EntityBase {

    private static final long serialVersionUID = 1L;

    /** Trial state; stored by ordinal, so the order must not change. */
    public enum State {
        /**
         * The state column holds 0 for ACTIVE, 1 for SUSPENDED, 2 for EXPIRED and 3 for CONVERTED;
         * a new constant goes after CONVERTED.
         */
        ACTIVE, SUSPENDED, EXPIRED, CONVERTED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "expiry_date")
    private Date expiryDate;

    @Column(name = "state")
    private State state = State.ACTIVE;

    /**
     * Set only through setLastChange; changing the state through setState does not update it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_change")
    private Date lastChange;

    public Long getId() {
        return id;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Date getLastChange() {
        return lastChange;
    }

    public void setLastChange(Date lastChange) {
        this.lastChange = lastChange;
    }
}
