/*
 * Data access for service configuration metadata; it adds no methods to GenericDAO.
 */
package com.galvedex.persistence;

import com.galvedex.model.ServiceConfigurationMetadata;

public interface ServiceConfigurationMetaDataDAO extends GenericDAO<ServiceConfigurationMetadata> {
}
