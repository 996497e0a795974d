package com.galvedex.persistence;

import com.galvedex.model.ProductBundle;
import com.galvedex.model.ProvisioningConstraint;

/**
 * The name and code lookups return only live bundles; removed ones are left out.
 */
public interface ProductBundleDAO extends GenericDAO<ProductBundle> {

    /**
     * Looks up a live bundle by its name.
     */
    ProductBundle findByName(String name);

    /**
     * Looks up a live bundle by its code.
     */
    ProductBundle findProductBundleByCode(String code);

    /**
     * Takes a primitive id, so a null id cannot be passed.
     */
    ProvisioningConstraint findProvisioningConstraint(long id);
}
