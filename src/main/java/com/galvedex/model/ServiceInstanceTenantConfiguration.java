/*
 * Maps one row of service_instance_tenant_configurations, linking one service instance to one
 * tenant with the tenant's settings for it.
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
 * Per-tenant settings of a service instance, such as whether new users of the tenant are
 * provisioned on it automatically.
 */
@Entity
@Table(name = "service_instance_tenant_configurations")
public class ServiceInstanceTenantConfiguration implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "service_instance_id")
    private ServiceInstance serviceInstance;

    @ManyToOne
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    /**
     * A Boolean, so the value can be true, false or null when never set; unboxing it as a
     * primitive without a null check fails with a NullPointerException.
     */
    @Column(name = "auto_provision")
    private Boolean autoProvision;

    public Long getId() {
        return id;
    }

    public Boolean getAutoProvision() {
        return autoProvision;
    }
}
