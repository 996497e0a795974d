package com.galvedex.persistence;

import com.galvedex.model.MediationConfiguration;
import com.galvedex.model.Tenant;

/**
 * Properties can be set per tenant or globally; one lookup returns the global entity, the other
 * only the resolved value.
 */
public interface MediationConfigurationDAO extends GenericDAO<MediationConfiguration> {

    /**
     * The property's entry that belongs to no tenant, the last one saved if several; null if none.
     */
    MediationConfiguration getGlobalMediationPropertyByName(MediationConfiguration.MediationProperty name);

    /**
     * The tenant's own value of the property, else the global value; null if neither exists.
     */
    String getValueOfMediationPropertyForTenant(Tenant tenant, MediationConfiguration.MediationProperty property);
}
