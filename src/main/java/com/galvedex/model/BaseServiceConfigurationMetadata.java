package com.galvedex.model;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.DiscriminatorOptions;

/**
 * A configuration property declared by a service definition. The kinds (instance configuration,
 * account configuration, account controls, channel settings) share one table and one id space,
 * so an instance config row can point at any of them. The discriminator is forced into every
 * query so that a service's per-kind sets only load their own kind.
 */
@Entity
@Table(name = "service_configuration_metadata")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "metadata_type")
@DiscriminatorOptions(force = true)
public abstract class BaseServiceConfigurationMetadata implements EntityBase {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned by the database on insert, so null until the row is saved; all metadata kinds share
     * this id space.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "service_id")
    private Service service;

    private String name;

    private String type;

    /**
     * Validation text and the default value each get a 4000-character column.
     */
    @Column(length = 4000)
    private String validation;

    @Column(name = "is_encrypted")
    private Boolean isEncrypted;

    @Column(name = "default_val", length = 4000)
    private String defaultVal;

    /**
     * New objects start as not unique; isEncrypted has no default and may be null.
     */
    @Column(name = "is_unique")
    private Boolean unique = Boolean.FALSE;

    /**
     * Primitive, so a property whose order is never set reads as 0.
     */
    @Column(name = "property_order")
    private int propertyOrder;

    public Long getId() {
        return id;
    }

    public void setService(Service service) {
        this.service = service;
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

    public Boolean getIsEncrypted() {
        return isEncrypted;
    }

    public void setIsEncrypted(Boolean isEncrypted) {
        this.isEncrypted = isEncrypted;
    }

    public String getDefaultVal() {
        return defaultVal;
    }

    public void setDefaultVal(String defaultVal) {
        this.defaultVal = defaultVal;
    }

    public Boolean getUnique() {
        return unique;
    }

    public void setUnique(Boolean unique) {
        this.unique = unique;
    }

    public void setPropertyOrder(int propertyOrder) {
        this.propertyOrder = propertyOrder;
    }
}
