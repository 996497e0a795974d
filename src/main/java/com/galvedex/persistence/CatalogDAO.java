/*
 * Data access for catalogs; it adds no methods to GenericDAO.
 */
package com.galvedex.persistence;

import com.galvedex.model.Catalog;

public interface CatalogDAO extends GenericDAO<Catalog> {
}
