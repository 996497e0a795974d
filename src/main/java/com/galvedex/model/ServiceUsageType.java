/*
 * JPA entity for a usage type of a Service in service_usage_types. It is tied to one
 * ServiceUsageTypeUom and holds lists of its discriminators and of the resource-type rows that
 * generate it. The discriminator list cascades all operations from this entity, but the
 * generated-usage list has no cascade, so those rows are saved through their resource type.
 * addServiceResourceTypeGeneratedUsage links both sides in one call, which the plain list getter
 * does not.
 */
package com.galvedex.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A kind of usage a service reports (e.g. running VM hours), measured in a unit of measure and
 * told apart by its discriminators.
 */
@Entity
@Table(name = "service_usage_types")
public class ServiceUsageType implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "service_id")
    private Service service;

    @Column(name = "usage_type_name")
    private String usageTypeName;

    /**
     * Primitive boolean: false unless set and never null, unlike cloneResource below, which is
     * boxed and can be null.
     */
    private boolean discrete;

    @Column(name = "clone_resource")
    private Boolean cloneResource;

    /**
     * Many-to-one, so several usage types may share one unit of measure.
     */
    @ManyToOne
    @JoinColumn(name = "service_usage_type_uom_id")
    private ServiceUsageTypeUom serviceUsageTypeUom;

    @OneToMany(mappedBy = "serviceUsageType", cascade = CascadeType.ALL)
    private List<ServiceUsageTypeDiscriminator> serviceUsageTypeDiscriminators = new ArrayList<ServiceUsageTypeDiscriminator>();

    /**
     * No cascade: persisting this usage type does not persist the generated-usage rows in this
     * list.
     */
    @OneToMany(mappedBy = "serviceUsageType")
    private List<ServiceResourceTypeGeneratedUsage> serviceResourceTypeGeneratedUsages = new ArrayList<ServiceResourceTypeGeneratedUsage>();

    public Long getId() {
        return id;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public String getUsageTypeName() {
        return usageTypeName;
    }

    public void setUsageTypeName(String usageTypeName) {
        this.usageTypeName = usageTypeName;
    }

    public boolean getDiscrete() {
        return discrete;
    }

    public void setDiscrete(boolean discrete) {
        this.discrete = discrete;
    }

    public void setCloneResource(Boolean cloneResource) {
        this.cloneResource = cloneResource;
    }

    public ServiceUsageTypeUom getServiceUsageTypeUom() {
        return serviceUsageTypeUom;
    }

    public void setServiceUsageTypeUom(ServiceUsageTypeUom serviceUsageTypeUom) {
        this.serviceUsageTypeUom = serviceUsageTypeUom;
    }

    public List<ServiceUsageTypeDiscriminator> getServiceUsageTypeDiscriminators() {
        return serviceUsageTypeDiscriminators;
    }

    public void setServiceUsageTypeDiscriminators(List<ServiceUsageTypeDiscriminator> serviceUsageTypeDiscriminators) {
        this.serviceUsageTypeDiscriminators = serviceUsageTypeDiscriminators;
    }

    public List<ServiceResourceTypeGeneratedUsage> getServiceResourceTypeGeneratedUsages() {
        return serviceResourceTypeGeneratedUsages;
    }

    /** Links a generated usage of a resource type to this usage type (both sides). */
    public void addServiceResourceTypeGeneratedUsage(ServiceResourceTypeGeneratedUsage generatedUsage) {
        // Sets the owning side first, because service_usage_type_id is written from the generated
        // usage and not from this list.
        generatedUsage.setServiceUsageType(this);
        // Keeps the in-memory list in step so the new link is visible without a reload. The list
        // is an ArrayList with no duplicate check, so adding the same object twice lists it twice.
        serviceResourceTypeGeneratedUsages.add(generatedUsage);
    }
}
