/*
 * JPA entity for a named scale of a ServiceUsageTypeUom in service_usage_type_uom_scales. It holds
 * a conversion factor from the raw unit and a default flag. The unit keeps its scales in a
 * HashSet, and this class does not override equals or hashCode, so the set tells scales apart by
 * object identity.
 */
package com.galvedex.model;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A scale of a unit of measure (e.g. "GB" of "BYTES") with its conversion factor from the raw unit.
 */
@Entity
@Table(name = "service_usage_type_uom_scales")
public class ServiceUsageTypeUomScale implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Precision 30 with scale 15 allows up to 15 integer and 15 fractional digits; the base scale
     * built by ServiceUsageTypeUom uses BigDecimal.ONE.
     */
    @Column(name = "conversion_factor", precision = 30, scale = 15)
    private BigDecimal conversionFactor;

    @Column(name = "is_default")
    private boolean isDefault;

    private boolean monthly;

    @ManyToOne
    @JoinColumn(name = "service_usage_type_uom_id")
    private ServiceUsageTypeUom serviceUsageTypeUom;

    public ServiceUsageTypeUomScale() {
    }

    /**
     * Stores the back-reference to the unit but does not add itself to the unit's set, so the
     * caller adds it, as the unit's constructor does.
     */
    public ServiceUsageTypeUomScale(String name, BigDecimal conversionFactor, boolean isDefault, boolean monthly,
            ServiceUsageTypeUom serviceUsageTypeUom) {
        this.name = name;
        this.conversionFactor = conversionFactor;
        this.isDefault = isDefault;
        this.monthly = monthly;
        this.serviceUsageTypeUom = serviceUsageTypeUom;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * Package-private, so only classes in this package, such as ServiceUsageTypeUom, can change
     * the default flag after construction.
     */
    void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isMonthly() {
        return monthly;
    }
}
