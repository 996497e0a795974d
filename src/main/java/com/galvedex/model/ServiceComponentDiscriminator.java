/*
 * Maps the COMPONENT rows of the shared discriminator table. The link to a resource type group
 * component is stored on the component's side, so setting it here alone writes nothing to the
 * database.
 */
package com.galvedex.model;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.OneToOne;

/**
 * The discriminator of a resource type component.
 */
@Entity
@DiscriminatorValue("COMPONENT")
public class ServiceComponentDiscriminator extends ServiceDiscriminator {

    private static final long serialVersionUID = 1L;

    @OneToOne(mappedBy = "serviceComponentDiscriminator")
    private ServiceResourceTypeGroupComponent serviceResourceTypeGroupComponent;

    public void setServiceResourceTypeGroupComponent(
            ServiceResourceTypeGroupComponent serviceResourceTypeGroupComponent) {
        this.serviceResourceTypeGroupComponent = serviceResourceTypeGroupComponent;
    }
}
