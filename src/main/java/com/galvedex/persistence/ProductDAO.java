package com.galvedex.persistence;

import com.galvedex.model.MediationRule;
import com.galvedex.model.MediationRuleDiscriminator;
import com.galvedex.model.Product;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceInstance;
import com.galvedex.portal.config.SearchParams;

import java.util.List;
import java.util.Map;

/**
 * Product codes share one namespace with bundle codes in isCodeUnique, and removed products and
 * bundles still hold their codes.
 */
public interface ProductDAO extends GenericDAO<Product> {

    /**
     * Looks up a live product by its code.
     */
    Product findByCode(String code);

    /**
     * True when no product and no product bundle, removed ones included, has the code.
     */
    boolean isCodeUnique(String code);

    /**
     * Mediation rules are looked up by id here, through the product DAO rather than
     * MediationRuleDAO.
     */
    MediationRule findMediationRule(Long id);

    /**
     * Takes a boxed id, so a null id can reach the lookup.
     */
    MediationRuleDiscriminator findMediationRuleDiscriminator(Long id);

    /**
     * Products that have a mediation rule from the revision or an earlier one and were not removed
     * in it or before; with a null revision, the products not removed. A null service instance or
     * name pattern leaves that filter out; the pattern is used as given, so callers add any %
     * wildcards. Conditions are extra "prop_op" criteria.
     */
    List<Product> listProductsForTheRevisionGiven(SearchParams params, Map<String, Object> conditions,
            Revision revision, ServiceInstance serviceInstance, String namePattern);
}
