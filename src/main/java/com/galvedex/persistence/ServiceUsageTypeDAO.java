/*
 * Persistence contract for ServiceUsageType, adding nothing to the generic operations.
 */
package com.galvedex.persistence;

import com.galvedex.model.ServiceUsageType;

public interface ServiceUsageTypeDAO extends GenericDAO<ServiceUsageType> {
}
