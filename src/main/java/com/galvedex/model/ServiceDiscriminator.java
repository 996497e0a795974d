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

/**
 * A named attribute of a service that usage and resources can be told apart by: usage type
 * discriminators, service filters and resource component discriminators share this table, so a
 * mediation rule can point at any of them.
 */
@Entity
@Table(name = "service_discriminators")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "discriminator_type")
public abstract class ServiceDiscriminator implements EntityBase {

    private static final long serialVersionUID = 1L;

    /**
     * One table for all kinds, so an id is unique across every discriminator kind.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The subclass kind is kept in discriminator_type; this column holds only the attribute's
     * name.
     */
    @Column(name = "discriminator_name")
    private String discriminatorName;

    /**
     * Holds the Service entity itself, joined through target_service_id. This is a different
     * column from the service_id that ServiceFilter maps.
     */
    @ManyToOne
    @JoinColumn(name = "target_service_id")
    private Service targetServiceId;

    public Long getId() {
        return id;
    }

    public String getDiscriminatorName() {
        return discriminatorName;
    }

    public void setDiscriminatorName(String discriminatorName) {
        this.discriminatorName = discriminatorName;
    }

    public void setTargetServiceId(Service targetServiceId) {
        this.targetServiceId = targetServiceId;
    }
}
