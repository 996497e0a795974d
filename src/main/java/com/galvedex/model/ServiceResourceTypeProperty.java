/*
 * JPA entity for one property of a resource type, stored in service_resource_type_properties with
 * a name, a type and a validation text of up to 4000 characters. It is the child side of
 * ServiceResourceType's property list, which removes orphans, so taking it out of that list
 * deletes the row on flush.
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
 * A property asked for when provisioning a resource of a resource type, with its validation JSON.
 */
@Entity
@Table(name = "service_resource_type_properties")
public class ServiceResourceTypeProperty implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "service_resource_type_id")
    private ServiceResourceType serviceResourceType;

    private String name;

    private String type;

    /**
     * Stored as raw text; this class does not parse or check it.
     */
    @Column(length = 4000)
    private String validation;

    public Long getId() {
        return id;
    }

    /**
     * Sets the service_resource_type_id foreign key; without it the row is linked to no type.
     */
    public void setServiceResourceType(ServiceResourceType serviceResourceType) {
        this.serviceResourceType = serviceResourceType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValidation() {
        return validation;
    }

    public void setValidation(String validation) {
        this.validation = validation;
    }
}
