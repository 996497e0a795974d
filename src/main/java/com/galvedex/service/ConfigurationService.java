package com.galvedex.service;

import com.galvedex.model.Configuration;
import org.springframework.validation.BindingResult;

import java.util.List;

/**
 * Reads and changes the portal's settings, kept in the configurations table.
 */
public interface ConfigurationService {

    /**
     * Returns null when no setting has this name.
     */
    Configuration locateConfigurationByName(String name);

    /**
     * Stores the value, encrypted where the setting asks for it, and drops the cached entry on
     * every node.
     */
    void update(Long id, String value);

    /**
     * Drops the cached entry of this node only; everything drops the whole cache.
     */
    void clearConfigurationCacheByKey(Boolean everything, String cacheKey);

    List<Configuration> getConfiguration(String module, String component);

    /**
     * Overload of the lookup above that takes a typed name.
     */
    Configuration locateConfigurationByName(com.galvedex.portal.config.Configuration.Names name);

    void update(Configuration configuration);

    Configuration locateConfigurationById(Long id);

    /**
     * The flag is a Boolean. everyThing true drops the whole cache; otherwise only the entry under
     * cacheKey is dropped.
     */
    void clearConfigurationCache(Boolean everyThing, String cacheKey);

    /**
     * Validation errors are recorded in result.
     */
    void validateAndUpdateConfiguration(List<Configuration> configurations, BindingResult result);
}
