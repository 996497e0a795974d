/*
 * Requests a tenant's move between two Tenant.State values; on complete(), it sets the tenant to
 * the target state. The linked tenant is kept both in the base class and in the
 * discriminatorTenant field, and complete() acts on the latter. The initial state is recorded and
 * takes part in equality, but complete() does not compare it with the tenant's current state.
 */
package com.pelvaro.cpbm.core.workflow.model;

import com.galvedex.model.Tenant;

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
 * Tenant state change transaction class
 * 					
 */
@Entity
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@DiscriminatorValue("tenantStateChange")
public class TenantStateChangeTransaction extends BusinessTransaction {

    private static final long serialVersionUID = 1L;

    /**
     * JPA constructor; only the TENANT scope is set, and the tenant and states come from the
     * loaded row.
     */
    public TenantStateChangeTransaction() {
        this.setScope(Scope.TENANT);
    }
    
    /**
     * Points the discriminator tenant and the base tenant at the same object, so both views of the
     * transaction name one tenant.
     */
    public TenantStateChangeTransaction(Tenant tenant,
            Tenant.State tenantInitialState, Tenant.State tenantTargetState) {
        this.discriminatorTenant = tenant;
        this.tenantInitialState = tenantInitialState;
        this.tenantTargetState = tenantTargetState;
        this.setScope(Scope.TENANT);
        super.setTenant(tenant);
    }
    
    /**
     * Eager, required and not updatable, so the tenant chosen at construction stays linked.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "discriminator_id", nullable = false, updatable = false)
    @NotNull
    private Tenant discriminatorTenant;
    
    public Tenant getDiscriminatorTenant() {
        return discriminatorTenant;
    }

    public void setDiscriminatorTenant(Tenant discriminatorTenant) {
        this.discriminatorTenant = discriminatorTenant;
    }

    public Tenant.State getTenantInitialState() {
        return tenantInitialState;
    }

    public void setTenantInitialState(Tenant.State tenantInitialState) {
        this.tenantInitialState = tenantInitialState;
    }

    public Tenant.State getTenantTargetState() {
        return tenantTargetState;
    }

    public void setTenantTargetState(Tenant.State tenantTargetState) {
        this.tenantTargetState = tenantTargetState;
    }

    /**
     * Stored as enum values in the shared discriminator state columns; the no-argument constructor
     * leaves both null until they are loaded.
     */
    @Column(name = "discriminator_initial_state")
    private Tenant.State tenantInitialState;
    @Column(name = "discriminator_target_state")
    private Tenant.State tenantTargetState;

    /**
     * Adds the tenant, then the initial state, then the target state onto the inherited hash, with
     * null as 0. From a base of 1 with all null: 31*(31*(31*1)) = 29791.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result
                + ((discriminatorTenant == null) ? 0 : discriminatorTenant.hashCode());
        result = prime
                * result
                + ((tenantInitialState == null) ? 0 : tenantInitialState
                        .hashCode());
        result = prime
                * result
                + ((tenantTargetState == null) ? 0 : tenantTargetState
                        .hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // This requires the exact same runtime class, so a subclass instance never compares equal.
        if (getClass() != obj.getClass())
            return false;
        TenantStateChangeTransaction other = (TenantStateChangeTransaction) obj;
        if (discriminatorTenant == null) {
            if (other.discriminatorTenant != null)
                return false;
        } else if (!discriminatorTenant.equals(other.discriminatorTenant))
            return false;
        if (tenantInitialState != other.tenantInitialState)
            return false;
        if (tenantTargetState != other.tenantTargetState)
            return false;
        return true;
    }

    /**
     * Reads the tenant's id, so discriminatorTenant must be set.
     */
    @Override
    public String toString() {
        return super.toString()
                + " :TenantStateChangeTransaction [tenantId="
                + discriminatorTenant.getId()
                + ", tenantInitialState="
                + tenantInitialState + ", tenantTargetState="
                + tenantTargetState + "]";
    }

    /**
     * Overwrites the tenant's state with the target, whatever its current state; repeated calls
     * give the same result.
     */
    @Override
    public void complete() {
        discriminatorTenant.setState(tenantTargetState);
    }

}
