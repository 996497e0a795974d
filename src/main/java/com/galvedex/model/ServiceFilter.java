package com.galvedex.model;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * A service-wide filter (discriminator) that subscriptions and bundles can be narrowed by.
 */
@Entity
@DiscriminatorValue("FILTER")
public class ServiceFilter extends ServiceDiscriminator {

    private static final long serialVersionUID = 1L;

    /**
     * A subclass column in the shared single table, so it must allow null for rows of the other
     * kinds.
     */
    @ManyToOne
    @JoinColumn(name = "service_id")
    private Service service;

    public void setService(Service service) {
        this.service = service;
    }
}
