package com.galvedex.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

import org.hibernate.annotations.Any;
import org.hibernate.annotations.AnyMetaDef;
import org.hibernate.annotations.MetaValue;

/**
 * A stored custom field value of a customizable entity (tenant, user or subscription). The owner
 * is referenced by its type (Tenant, User or Subscription) and id.
 */
@Entity
@Table(name = "custom_fields")
public class CustomField implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * customizable_type holds Tenant, User or Subscription and customizable_id the owner's id. The
     * database cannot enforce this reference, and a new kind of owner needs its own MetaValue
     * here.
     */
    @Any(metaColumn = @Column(name = "customizable_type"))
    @AnyMetaDef(idType = "long", metaType = "string", metaValues = {
            @MetaValue(value = "Tenant", targetEntity = Tenant.class),
            @MetaValue(value = "User", targetEntity = User.class),
            @MetaValue(value = "Subscription", targetEntity = Subscription.class) })
    @JoinColumn(name = "customizable_id")
    private Customizable customizable;

    /** The custom field property name, as keyed in the owner's custom field map. */
    @Column(name = "field_name")
    private String name;

    /**
     * Always a string; turning it into a typed value is left to readers.
     */
    @Column(name = "field_value")
    private String value;

    public Long getId() {
        return id;
    }

    public Customizable getCustomizable() {
        return customizable;
    }

    public void setCustomizable(Customizable customizable) {
        this.customizable = customizable;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
