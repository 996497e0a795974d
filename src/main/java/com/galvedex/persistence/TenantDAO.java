/*
 * Persistence contract for Tenant, adding nothing to the generic operations.
 */
package com.galvedex.persistence;

import com.galvedex.model.Tenant;

public interface TenantDAO extends GenericDAO<Tenant> {
}
