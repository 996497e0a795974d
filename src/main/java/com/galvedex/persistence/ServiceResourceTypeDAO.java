/*
 * Persistence contract for ServiceResourceType, using only the inherited generic operations.
 */
package com.galvedex.persistence;

import com.galvedex.model.ServiceResourceType;

public interface ServiceResourceTypeDAO extends GenericDAO<ServiceResourceType> {
}
