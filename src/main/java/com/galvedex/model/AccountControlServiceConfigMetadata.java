package com.galvedex.model;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Account control property of a service; instances hold one value per account type.
 */
@Entity
@DiscriminatorValue("ACCOUNT_CONTROL")
public class AccountControlServiceConfigMetadata extends BaseServiceConfigurationMetadata {

    /**
     * No fields of its own: only the discriminator value tells these rows apart.
     */
    private static final long serialVersionUID = 1L;
}
