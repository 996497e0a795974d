/*
 * Finds a product bundle by name or by code, skipping soft-deleted bundles and expecting at most
 * one match. It also loads a ProvisioningConstraint by id through the same criteria builder.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.ProductBundle;
import com.galvedex.model.ProvisioningConstraint;
import com.galvedex.persistence.ProductBundleDAO;

import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("productBundleDAO")
public class ProductBundleDAOImpl extends GenericHibernateDAO<ProductBundle> implements ProductBundleDAO {

	@Override
	public ProductBundle findByName(String name) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("name", name);
		return findDistinctByCriteriaExcludingSoftDeleted(conditions);
	}

	@Override
	public ProductBundle findProductBundleByCode(String code) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("code", code);
		return findDistinctByCriteriaExcludingSoftDeleted(conditions);
	}

	@Override
	public ProvisioningConstraint findProvisioningConstraint(long id) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("id", id);
		// The criteria is built for ProvisioningConstraint rather than this DAO's own entity, and
		// uniqueResult gives null when no row has the id.
		return (ProvisioningConstraint) buildCriteria(conditions, null, ProvisioningConstraint.class).uniqueResult();
	}
}
