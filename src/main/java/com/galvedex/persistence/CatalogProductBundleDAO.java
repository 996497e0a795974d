package com.galvedex.persistence;

import com.galvedex.model.Catalog;
import com.galvedex.model.CatalogProductBundle;
import com.galvedex.model.ProductBundle;

import java.util.List;

/**
 * findByBundleAndCatalog takes the catalog first and the bundle second, the opposite of its name.
 */
public interface CatalogProductBundleDAO extends GenericDAO<CatalogProductBundle> {

    /**
     * The catalog's bundle mappings that are not removed.
     */
    List<CatalogProductBundle> findAllByCatalog(Catalog catalog);

    /**
     * The latest mapping of the bundle in the catalog that is not removed, or null.
     */
    CatalogProductBundle findByBundleAndCatalog(Catalog catalog, ProductBundle bundle);
}
