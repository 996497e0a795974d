package com.galvedex.persistence;

import com.galvedex.model.Configuration;

import java.util.List;

public interface ConfigurationDAO extends GenericDAO<Configuration> {

    /**
     * A null component leaves the component unfiltered.
     */
    List<Configuration> findByModule(String module, String component);

    /**
     * Looks up one configuration entry by its name.
     */
    Configuration findByName(String name);
}
