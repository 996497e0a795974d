/*
 * Stores one named property value of a numbered configuration set as a row, optionally owned by a
 * tenant. All fields except the generated id are set through plain setters.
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
 * One property of a mediation configuration set (name and value).
 */
@Entity
@Table(name = "mediation_configurations")
public class MediationConfiguration implements EntityBase {

    private static final long serialVersionUID = 1L;

    /** The names of mediation properties. */
    public enum MediationProperty {
    }

    /**
     * Generated by the database on insert; null before.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A plain number, not a relation: rows that share it belong to the same set.
     */
    @Column(name = "config_set")
    private Long configSet;

    /**
     * Free text; nothing here ties it to a MediationProperty constant.
     */
    @Column(name = "property_name")
    private String propertyName;

    /**
     * Kept as text with no declared column length.
     */
    @Column(name = "property_value")
    private String propertyValue;

    /** The tenant whose own value this is; null for the global value. */
    @ManyToOne
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    public Long getId() {
        return id;
    }

    public Long getConfigSet() {
        return configSet;
    }

    public void setConfigSet(Long configSet) {
        this.configSet = configSet;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }
}
