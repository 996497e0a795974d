package com.galvedex.model;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A raw unit of measure of a service's usage (e.g. "BYTES"). A metered unit keeps a scale named
 * after the raw unit itself (factor 1) next to the scales the service definition lists; the
 * update code counts on that entry.
 */
@Entity
@Table(name = "service_usage_type_uoms")
public class ServiceUsageTypeUom implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    @ManyToOne
    @JoinColumn(name = "service_id")
    private Service service;

    /**
     * Not set by the constructors, so false until setDiscrete is called.
     */
    private boolean discrete;

    private boolean monthly;

    /**
     * Scales do not override equals, so two scales with the same name are both kept.
     */
    @OneToMany(mappedBy = "serviceUsageTypeUom", cascade = CascadeType.ALL)
    private Set<ServiceUsageTypeUomScale> serviceUsageTypeUomScale = new HashSet<ServiceUsageTypeUomScale>();

    public ServiceUsageTypeUom() {
    }

    /** Creates the unit with its base scale named after the raw unit (factor 1). */
    public ServiceUsageTypeUom(String name, Service service, boolean monthly) {
        this.name = name;
        this.service = service;
        this.monthly = monthly;
        // The base scale is the default and takes this unit's monthly flag.
        addServiceUsageTypeUomScale(new ServiceUsageTypeUomScale(name, BigDecimal.ONE, true, monthly, this));
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean getDiscrete() {
        return discrete;
    }

    public void setDiscrete(boolean discrete) {
        this.discrete = discrete;
    }

    public boolean isMonthly() {
        return monthly;
    }

    public Set<ServiceUsageTypeUomScale> getServiceUsageTypeUomScale() {
        return serviceUsageTypeUomScale;
    }

    /**
     * Sets the scales listed by the service definition. The base scale named after the raw unit
     * is kept; it stays the default only when no listed scale is.
     */
    public void setServiceUsageTypeUomScale(Set<ServiceUsageTypeUomScale> serviceUsageTypeUomScale) {
        // The base scale is looked up in the old set before that set is replaced.
        ServiceUsageTypeUomScale base = findScale(this.serviceUsageTypeUomScale, name);
        this.serviceUsageTypeUomScale = serviceUsageTypeUomScale;
        // E.g. old {BYTES default}, new {KB, MB default}: BYTES loses its default flag and is
        // added, giving {KB, MB, BYTES}. If the new set already names BYTES, that entry replaces
        // the base. The given set itself is changed and becomes the field.
        if (base != null && findScale(serviceUsageTypeUomScale, name) == null) {
            for (ServiceUsageTypeUomScale scale : serviceUsageTypeUomScale) {
                if (scale.isDefault()) {
                    base.setDefault(false);
                }
            }
            serviceUsageTypeUomScale.add(base);
        }
    }

    public void addServiceUsageTypeUomScale(ServiceUsageTypeUomScale scale) {
        serviceUsageTypeUomScale.add(scale);
    }

    /**
     * A null set or a null name yields null.
     */
    private static ServiceUsageTypeUomScale findScale(Set<ServiceUsageTypeUomScale> scales, String scaleName) {
        if (scales != null) {
            for (ServiceUsageTypeUomScale scale : scales) {
                if (scaleName != null && scaleName.equals(scale.getName())) {
                    return scale;
                }
            }
        }
        return null;
    }
}
