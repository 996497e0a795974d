/*
 * Hibernate DAO for the rows that map product bundles into catalogs. findAllByCatalog filters on
 * the catalog and a null removedBy through the inherited criteria helper. findByBundleAndCatalog
 * runs its own HQL on the session to pick the latest row for a catalog and bundle pair, and drops
 * that row when it is marked removed.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Catalog;
import com.galvedex.model.CatalogProductBundle;
import com.galvedex.model.ProductBundle;
import com.galvedex.persistence.CatalogProductBundleDAO;

import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.springframework.stereotype.Repository;

@Repository("catalogProductBundleDAO")
public class CatalogProductBundleDAOImpl extends GenericHibernateDAO<CatalogProductBundle> implements
		CatalogProductBundleDAO {

	@Override
	public List<CatalogProductBundle> findAllByCatalog(Catalog catalog) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("catalog", catalog);
		// Mappings are removed by setting removedBy only.
		conditions.put("removedBy_isnull", null);
		return findByCriteria(null, conditions);
	}

	/**
	 * A bundle leaves a catalog through a newer mapping row marked removed, so only the latest row
	 * of the pair counts.
	 */
	@Override
	public CatalogProductBundle findByBundleAndCatalog(Catalog catalog, ProductBundle bundle) {
		// Rows sort by latest revision first, then by highest row id. Example: row 5 at revision 2
		// and row 9 at revision 3 with removedBy set give row 9, so the bundle counts as out of
		// the catalog.
		Query query = getSession().createQuery("select cpb from CatalogProductBundle cpb left join cpb.revision r"
				+ " where cpb.catalog = :catalog and cpb.productBundle = :bundle order by r.id desc, cpb.id desc");
		query.setParameter("catalog", catalog);
		query.setParameter("bundle", bundle);
		// With a limit of one, uniqueResult never sees several rows, and it returns null only when
		// the pair has no row at all.
		query.setMaxResults(1);
		CatalogProductBundle latest = (CatalogProductBundle) query.uniqueResult();
		if (latest == null || latest.getRemovedBy() != null) {
			return null;
		}
		return latest;
	}
}
