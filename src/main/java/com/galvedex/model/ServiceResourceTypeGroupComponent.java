/*
 * JPA entity for one component of a resource type in service_resource_type_group_components. It
 * holds two separate foreign keys, one to a group and one to the resource type, so a component can
 * belong to a type with or without a group. Each key matches a mappedBy list on that parent. It
 * also owns a one-to-one link to a ServiceComponentDiscriminator, which is saved and removed
 * together with the component.
 */
package com.galvedex.model;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * A component of a resource type (e.g. template or zone), either inside a group or directly under
 * the resource type (no group), with the discriminator usage is matched by.
 */
@Entity
@Table(name = "service_resource_type_group_components")
public class ServiceResourceTypeGroupComponent implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "resource_component_name")
    private String resourceComponentName;

    /**
     * Boxed Boolean, so the column can hold null as well as true or false.
     */
    private Boolean reconfigurable;

    /**
     * Null for a component that sits directly under the resource type.
     */
    @ManyToOne
    @JoinColumn(name = "service_resource_group_id")
    private ServiceResourceTypeGroup serviceResourceGroup;

    @ManyToOne
    @JoinColumn(name = "service_resource_type_id")
    private ServiceResourceType serviceResourceType;

    /**
     * The foreign key sits in this table, and CascadeType.ALL makes persisting or removing the
     * component do the same to its discriminator.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "service_component_discriminator_id")
    private ServiceComponentDiscriminator serviceComponentDiscriminator;

    public Long getId() {
        return id;
    }

    public String getResourceComponentName() {
        return resourceComponentName;
    }

    public void setResourceComponentName(String resourceComponentName) {
        this.resourceComponentName = resourceComponentName;
    }

    public void setReconfigurable(Boolean reconfigurable) {
        this.reconfigurable = reconfigurable;
    }

    public void setServiceResourceGroup(ServiceResourceTypeGroup serviceResourceGroup) {
        this.serviceResourceGroup = serviceResourceGroup;
    }

    public void setServiceResourceType(ServiceResourceType serviceResourceType) {
        this.serviceResourceType = serviceResourceType;
    }

    public void setServiceComponentDiscriminator(ServiceComponentDiscriminator serviceComponentDiscriminator) {
        this.serviceComponentDiscriminator = serviceComponentDiscriminator;
    }
}
