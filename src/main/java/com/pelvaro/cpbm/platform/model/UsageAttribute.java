package com.pelvaro.cpbm.platform.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import com.galvedex.model.EntityBase;

/**
 * A named value of a usage record (e.g. a discriminator that mediation rules match on).
 */
@Entity
@Table(name = "usage_attributes")
public class UsageAttribute implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "usage_data_id", nullable = false)
    private UsageData usageData;

    @Column(name = "name", nullable = false)
    private String name;

    /**
     * Up to 4000 characters and may be null, while the name is required.
     */
    @Column(name = "value", length = 4000)
    private String value;

    /**
     * No-argument constructor for JPA to instantiate loaded rows.
     */
    protected UsageAttribute() {
    }

    /** An attribute of the usage record; it is added to the record's attributes. */
    public UsageAttribute(UsageData usageData, String name, String value) {
        this.usageData = usageData;
        this.name = name;
        this.value = value;
        // The attribute adds itself to the record's map under its name, so an attribute of the
        // same name replaces the earlier one. A null record throws here after the fields are set.
        usageData.getAttributes().put(name, this);
    }

    public Long getId() {
        return id;
    }

    public UsageData getUsageData() {
        return usageData;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
