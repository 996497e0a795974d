package com.galvedex.usage.model;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import com.galvedex.model.Tenant;

/**
 * Usage and spend to date of one product by a tenant in one billing period.
 */
@Entity
@Table(name = "tenant_usage")
public class TenantUsage extends UsageToDate {

    private static final long serialVersionUID = 1L;

    /**
     * Not nullable: the tenant must be set before the row is saved.
     */
    @ManyToOne
    @JoinColumn(name = "tenant_id", nullable = false)
    private Tenant tenant;

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }
}
