/*
 * Reads Configuration rows through the inherited criteria helpers. One lookup lists every row of a
 * module, optionally narrowed to one component and sorted by name; the other fetches a single row
 * by its name.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Configuration;
import com.galvedex.persistence.ConfigurationDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("configurationDAO")
public class ConfigurationDAOImpl extends GenericHibernateDAO<Configuration> implements ConfigurationDAO {

    @Override
    public List<Configuration> findByModule(String module, String component) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("module", module);
        // A null component adds no component condition, so rows of every component in the module
        // match.
        if (component != null) {
            conditions.put("component", component);
        }
        SearchParams params = new SearchParams();
        params.setOrderBy("name", SearchParams.Order.ASC);
        return findByCriteria(params, conditions);
    }

    @Override
    public Configuration findByName(String name) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("name", name);
        return findDistinctByCriteria(conditions);
    }
}
