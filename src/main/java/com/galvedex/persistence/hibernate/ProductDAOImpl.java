/*
 * Queries products by code, checks a code for uniqueness across products and bundles, and lists
 * the products visible in a catalog revision. It also loads single MediationRule and
 * MediationRuleDiscriminator rows by id through the inherited criteria builder. The revision
 * listing starts from the caller's conditions and adds service-instance and name filters. It then
 * applies either a not-removed test or a mediation-rule subquery plus a removal-revision test.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.MediationRule;
import com.galvedex.model.MediationRuleDiscriminator;
import com.galvedex.model.Product;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceInstance;
import com.galvedex.persistence.ProductDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.springframework.stereotype.Repository;

@Repository("productDAO")
public class ProductDAOImpl extends GenericHibernateDAO<Product> implements ProductDAO {

	@Override
	public Product findByCode(String code) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("code", code);
		return findDistinctByCriteriaExcludingSoftDeleted(conditions);
	}

	/**
	 * Bundle codes are checked too, since bundles and products share one code space. Removed rows
	 * count: removing a product or bundle rewrites its code to free the old one.
	 */
	@Override
	public boolean isCodeUnique(String code) {
		Map<String, Object> parameters = getConditionsTemplate();
		parameters.put("code", code);
		// Both counts share one parameter map, and the sum must be zero. A code held by 0 products
		// and 1 bundle is therefore not unique.
		long products = findCountByQuery("select count(p.id) from Product p where p.code = :code", parameters);
		long bundles = findCountByQuery("select count(b.id) from ProductBundle b where b.code = :code", parameters);
		return products + bundles == 0;
	}

	@Override
	public MediationRule findMediationRule(Long id) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("id", id);
		return (MediationRule) buildCriteria(conditions, null, MediationRule.class).uniqueResult();
	}

	@Override
	public MediationRuleDiscriminator findMediationRuleDiscriminator(Long id) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("id", id);
		return (MediationRuleDiscriminator) buildCriteria(conditions, null, MediationRuleDiscriminator.class)
				.uniqueResult();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Product> listProductsForTheRevisionGiven(SearchParams params, Map<String, Object> conditions,
			Revision revision, ServiceInstance serviceInstance, String namePattern) {
		// Copied so the caller's map is left as it was.
		Map<String, Object> allConditions = new HashMap<String, Object>();
		// Null caller conditions leave the map empty apart from the filters added below.
		if (conditions != null) {
			allConditions.putAll(conditions);
		}
		if (serviceInstance != null) {
			allConditions.put("serviceInstance", serviceInstance);
		}
		if (namePattern != null) {
			allConditions.put("name_like", namePattern);
		}
		Criteria criteria = buildCriteria(allConditions, params);
		// With no revision, only products whose removed value is null are listed.
		if (revision == null) {
			criteria.add(Restrictions.isNull("removed"));
		} else {
			// A product is in the revision from the revision of its first mediation rule until the
			// revision it is removed in.
			DetachedCriteria productsWithRules = DetachedCriteria.forClass(MediationRule.class)
					.add(Restrictions.le("revision.id", revision.getId()))
					.setProjection(Projections.property("product.id"));
			// Keeps products with at least one mediation rule whose revision id is at or below
			// this revision's id.
			criteria.add(Subqueries.propertyIn("id", productsWithRules));
			// Example: for revision id 7, a product removed in revision 5 is dropped, while one
			// removed in revision 9 and one never removed are kept.
			criteria.add(Restrictions.or(Restrictions.isNull("removed"),
					Restrictions.gt("removedInRevision.id", revision.getId())));
		}
		return criteria.list();
	}
}
