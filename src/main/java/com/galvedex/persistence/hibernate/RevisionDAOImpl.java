/*
 * Queries Revision rows for a catalog, or for revisions with no catalog when the channel or
 * catalog is null, mainly to find the revision in force at a given time. Single-row lookups build
 * HQL with catalogCondition, which returns the clause and binds its parameter. They then run it
 * through findFirst, which takes one row.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Catalog;
import com.galvedex.model.Channel;
import com.galvedex.model.ProductBundle;
import com.galvedex.model.Revision;
import com.galvedex.persistence.RevisionDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.springframework.stereotype.Repository;

@Repository("revisionDAO")
public class RevisionDAOImpl extends GenericHibernateDAO<Revision> implements RevisionDAO {

	@Override
	public Revision getCurrentRevision(Channel channel) {
		Map<String, Object> parameters = getConditionsTemplate();
		parameters.put("now", new Date());
		// The latest start date at or before now wins, and the higher id breaks ties between equal
		// dates.
		return findFirst("from Revision r where " + catalogCondition(channel, parameters)
				+ " and r.startDate <= :now order by r.startDate desc, r.id desc", parameters);
	}

	@Override
	public Revision getFutureRevision(Channel channel) {
		Map<String, Object> parameters = getConditionsTemplate();
		parameters.put("now", new Date());
		// A planned revision is created before the open one that follows it, so the lowest id is
		// the next to start.
		return findFirst("from Revision r where " + catalogCondition(channel, parameters)
				+ " and (r.startDate is null or r.startDate > :now) order by r.id asc", parameters);
	}

	@Override
	public Revision getRevisionForTheDateGiven(Date date, Channel channel) {
		Map<String, Object> parameters = getConditionsTemplate();
		String query = "from Revision r where " + catalogCondition(channel, parameters);
		// A null date asks for the newest revision with no start date, taken by highest id.
		if (date == null) {
			query += " and r.startDate is null order by r.id desc";
		} else {
			parameters.put("date", date);
			query += " and r.startDate <= :date order by r.startDate desc, r.id desc";
		}
		return findFirst(query, parameters);
	}

	@Override
	public List<Revision> getHistoryRevisions(Channel channel, Date date, SearchParams params) {
		Map<String, Object> conditions = getConditionsTemplate();
		if (channel == null) {
			// A null channel selects revisions without a catalog, mirroring catalogCondition.
			conditions.put("catalog_isnull", null);
		} else {
			conditions.put("catalog", channel.getCatalog());
		}
		conditions.put("startDate_lt", date);
		// Only a missing params gets the default start-date ordering; a caller's params is used as
		// given.
		if (params == null) {
			params = new SearchParams();
			params.setOrderBy("startDate", SearchParams.Order.ASC);
		}
		return findByCriteria(params, conditions);
	}

	@Override
	public List<Revision> getAllRevisions(Catalog catalog) {
		Map<String, Object> parameters = getConditionsTemplate();
		parameters.put("now", new Date());
		// Unlike locateAllCatalogRevisions, only revisions already started are listed, oldest
		// first.
		return findByQuery("from Revision r where " + catalogCondition(catalog, parameters)
				+ " and r.startDate <= :now order by r.startDate asc, r.id asc", parameters, null);
	}

	@Override
	public List<Revision> locateAllCatalogRevisions(Catalog catalog) {
		Map<String, Object> parameters = getConditionsTemplate();
		return findByQuery("from Revision r where " + catalogCondition(catalog, parameters) + " order by r.id asc",
				parameters, null);
	}

	@Override
	public Date getReferencePriceBookPlanndedRevisionDate() {
		// Only revisions without a catalog are looked at; min gives the earliest future start
		// date, or null when none is planned.
		Query query = getSession().createQuery(
				"select min(r.startDate) from Revision r where r.catalog is null and r.startDate > :now");
		query.setParameter("now", new Date());
		return (Date) query.uniqueResult();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Date> getRevisionHistoryForEntitlements(ProductBundle bundle) {
		// History is measured against the no-catalog revision current now; without one, an empty
		// list is returned.
		Revision currentRevision = getCurrentRevision(null);
		if (currentRevision == null) {
			return new ArrayList<Date>();
		}
		Map<String, Object> parameters = getConditionsTemplate();
		parameters.put("bundle", bundle);
		parameters.put("currentId", currentRevision.getId());
		// The current start date is read in the query, as stored, so it compares with the others
		// at the column's precision.
		return (List<Date>) findGenericObjectsByQuery("select distinct r.startDate from Entitlement e join e.revision r"
				+ " where e.productBundle = :bundle and r.catalog is null"
				+ " and r.startDate < (select c.startDate from Revision c where c.id = :currentId)"
				+ " order by r.startDate desc", parameters, null);
	}

	private String catalogCondition(Channel channel, Map<String, Object> parameters) {
		return catalogCondition(channel == null ? null : channel.getCatalog(), parameters);
	}

	/**
	 * For a non-null catalog this also binds the catalog parameter into the caller's map, so that
	 * map must be the one later bound to the query.
	 */
	private String catalogCondition(Catalog catalog, Map<String, Object> parameters) {
		if (catalog == null) {
			return "r.catalog is null";
		}
		parameters.put("catalog", catalog);
		return "r.catalog = :catalog";
	}

	private Revision findFirst(String query, Map<String, Object> parameters) {
		Query preparedQuery = getSession().createQuery(query);
		for (Map.Entry<String, Object> entry : parameters.entrySet()) {
			preparedQuery.setParameter(entry.getKey(), entry.getValue());
		}
		// Capping at one row lets uniqueResult take the first row of the ordered result instead of
		// failing on several; no row gives null.
		preparedQuery.setMaxResults(1);
		return (Revision) preparedQuery.uniqueResult();
	}
}
