package com.galvedex.model;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Account configuration property of a service (user life cycle settings); the special "EDITOR" entry names the editor JSP.
 */
@Entity
@DiscriminatorValue("ACCOUNT_CONFIGURATION")
public class AccountConfigurationServiceConfigMetadata extends BaseServiceConfigurationMetadata {

    /**
     * No fields of its own: the discriminator value alone sets these rows apart from other
     * metadata kinds.
     */
    private static final long serialVersionUID = 1L;
}
