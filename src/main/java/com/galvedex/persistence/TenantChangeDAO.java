/*
 * Persistence contract for TenantChange, using only the inherited generic operations.
 */
package com.galvedex.persistence;

import com.galvedex.model.TenantChange;

public interface TenantChangeDAO extends GenericDAO<TenantChange> {
}
