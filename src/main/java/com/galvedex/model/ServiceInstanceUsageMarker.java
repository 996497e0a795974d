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
 * The marker of the last usage collected from a service instance (optionally per tenant). The id
 * starts at 0, which callers read as "not saved yet".
 */
@Entity
@Table(name = "service_instance_usage_markers")
public class ServiceInstanceUsageMarker implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id = 0L;

    @ManyToOne
    @JoinColumn(name = "service_instance_id")
    private ServiceInstance serviceInstance;

    @ManyToOne
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    /**
     * An opaque string of up to 4000 characters in the column; nothing here parses it.
     */
    @Column(length = 4000)
    private String marker;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at")
    private Date updatedAt;

    /**
     * Needed by JPA. The id starts at 0 and every other field is null.
     */
    public ServiceInstanceUsageMarker() {
    }

    /** A marker not yet stored, for the first collection from an instance (for a tenant, or for all when null). */
    public ServiceInstanceUsageMarker(ServiceInstance serviceInstance, Tenant tenant) {
        // The id stays 0 and marker and updatedAt stay null until the first collection stores
        // them.
        this.serviceInstance = serviceInstance;
        this.tenant = tenant;
    }

    public Long getId() {
        return id;
    }

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
