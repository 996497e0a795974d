/*
 * Data access for service configurations; it adds no methods to GenericDAO.
 */
package com.galvedex.persistence;

import com.galvedex.model.ServiceConfiguration;

public interface ServiceConfigurationDAO extends GenericDAO<ServiceConfiguration> {
}
