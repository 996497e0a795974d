package com.galvedex.model;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Instance-level configuration property of a service (connection settings an instance is created with).
 */
@Entity
@DiscriminatorValue("SERVICE")
public class ServiceConfigurationMetadata extends BaseServiceConfigurationMetadata {

    /**
     * Rows of this kind carry the value SERVICE in the shared metadata table's discriminator
     * column.
     */
    private static final long serialVersionUID = 1L;
}
