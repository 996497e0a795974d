/*
 * Persists one recorded cause against a tenant as a row of tenant_changes. Both fields are set
 * once through the constructor and have no setters.
 */
package com.galvedex.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A recorded change of a tenant's state, with its cause.
 */
@Entity
@Table(name = "tenant_changes")
public class TenantChange implements EntityBase {

    private static final long serialVersionUID = 1L;

    /** Why the state was changed by the system. */
    public enum StateChangeCause {
        SPENDLIMIT_BREACHED, PAYMENT_FAILURE
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    @Column(name = "cause")
    private StateChangeCause cause;

    /**
     * No-argument constructor for JPA.
     */
    public TenantChange() {
    }

    public TenantChange(Tenant tenant, StateChangeCause cause) {
        this.tenant = tenant;
        this.cause = cause;
    }

    public Long getId() {
        return id;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public StateChangeCause getCause() {
        return cause;
    }
}
