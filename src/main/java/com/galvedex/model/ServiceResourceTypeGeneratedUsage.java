/*
 * JPA entity that joins a ServiceResourceType to a ServiceUsageType in
 * service_resource_type_generated_usages. Both links are many-to-one foreign keys held in this
 * row; ServiceResourceType.serviceResourceGenerate and
 * ServiceUsageType.serviceResourceTypeGeneratedUsages are their inverse lists. The usage type name
 * is also stored as text, so the row carries the name even while serviceUsageType is unset.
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
 * A usage type (by name) that resources of a resource type generate, linked to the service usage
 * type of that name.
 */
@Entity
@Table(name = "service_resource_type_generated_usages")
public class ServiceResourceTypeGeneratedUsage implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "service_resource_type_id")
    private ServiceResourceType serviceResourceType;

    /**
     * Set by ServiceUsageType.addServiceResourceTypeGeneratedUsage, which also adds this row to
     * that usage type's list.
     */
    @ManyToOne
    @JoinColumn(name = "service_usage_type_id")
    private ServiceUsageType serviceUsageType;

    /**
     * Set independently of serviceUsageType; this class does not keep the name and the link in
     * step.
     */
    @Column(name = "usage_type_name")
    private String usageTypeName;

    public Long getId() {
        return id;
    }

    public ServiceResourceType getServiceResourceType() {
        return serviceResourceType;
    }

    public void setServiceResourceType(ServiceResourceType serviceResourceType) {
        this.serviceResourceType = serviceResourceType;
    }

    public void setServiceUsageType(ServiceUsageType serviceUsageType) {
        this.serviceUsageType = serviceUsageType;
    }

    public String getUsageTypeName() {
        return usageTypeName;
    }

    public void setUsageTypeName(String usageTypeName) {
        this.usageTypeName = usageTypeName;
    }
}
