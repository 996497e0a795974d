/*
 * Looks up mediation property values stored as MediationConfiguration rows. A row with no tenant
 * holds the global value, and a row with a tenant overrides it for that tenant. Both lookups use
 * HQL ordered by descending id and capped at one row, so among duplicates the last saved row wins.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.MediationConfiguration;
import com.galvedex.model.Tenant;
import com.galvedex.persistence.MediationConfigurationDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("mediationConfigurationDAO")
public class MediationConfigurationDAOImpl extends GenericHibernateDAO<MediationConfiguration> implements
        MediationConfigurationDAO {

    @Override
    public MediationConfiguration getGlobalMediationPropertyByName(MediationConfiguration.MediationProperty name) {
        Map<String, Object> params = getConditionsTemplate();
        // Property names are compared in the enum's string form.
        params.put("name", name.toString());
        return first(findByQuery("from MediationConfiguration m where m.tenant is null and m.propertyName = :name",
                params, lastSavedFirst()));
    }

    @Override
    public String getValueOfMediationPropertyForTenant(Tenant tenant, MediationConfiguration.MediationProperty property) {
        Map<String, Object> params = getConditionsTemplate();
        params.put("tenant", tenant);
        params.put("name", property.toString());
        MediationConfiguration configuration = first(findByQuery(
                "from MediationConfiguration m where m.tenant = :tenant and m.propertyName = :name", params,
                lastSavedFirst()));
        // With no tenant row, the global row is used instead; a null result means neither row
        // exists.
        if (configuration == null) {
            configuration = getGlobalMediationPropertyByName(property);
        }
        return configuration == null ? null : configuration.getPropertyValue();
    }

    private SearchParams lastSavedFirst() {
        SearchParams params = new SearchParams();
        params.setOrderBy("m.id", SearchParams.Order.DESC);
        params.setMaxResults(1);
        return params;
    }
}
