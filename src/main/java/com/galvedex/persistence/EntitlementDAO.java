/*
 * Data access for entitlements; it adds no methods to GenericDAO.
 */
package com.galvedex.persistence;

import com.galvedex.model.Entitlement;

public interface EntitlementDAO extends GenericDAO<Entitlement> {
}
