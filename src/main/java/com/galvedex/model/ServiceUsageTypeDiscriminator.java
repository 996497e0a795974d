package com.galvedex.model;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * A discriminator of a usage type (e.g. a zone), by which mediation rules can select usage.
 */
@Entity
@DiscriminatorValue("USAGE_TYPE")
public class ServiceUsageTypeDiscriminator extends ServiceDiscriminator {

    private static final long serialVersionUID = 1L;

    /**
     * Owning side of ServiceUsageType.serviceUsageTypeDiscriminators. Rows of this subclass carry
     * the discriminator value USAGE_TYPE.
     */
    @ManyToOne
    @JoinColumn(name = "service_usage_type_id")
    private ServiceUsageType serviceUsageType;

    public void setServiceUsageType(ServiceUsageType serviceUsageType) {
        this.serviceUsageType = serviceUsageType;
    }
}
