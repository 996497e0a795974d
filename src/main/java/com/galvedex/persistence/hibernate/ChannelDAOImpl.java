/*
 * Builds a priced snapshot of a channel's catalog at a point in time, and looks up channels and
 * the links between channel revisions and reference-catalog revisions, using Hibernate through the
 * inherited generic DAO. getChannelRevision first resolves a channel revision for a date and maps
 * it to a reference-catalog revision. It then loads entitlements, provisioning constraints and
 * mediation rules at that reference revision, and charges at the channel revision, each in one
 * bulk query. These shared lists are then filtered in memory for each product bundle and product,
 * and any bundle or product with no matching charge is dropped. The native SQL bulk queries pick
 * the latest row per key by joining a table to itself on a higher revision id and keeping the rows
 * that find no such match.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.CatalogProductBundle;
import com.galvedex.model.Channel;
import com.galvedex.model.ChannelReferenceCatalogRevision;
import com.galvedex.model.ChannelRevision;
import com.galvedex.model.Entitlement;
import com.galvedex.model.MediationRule;
import com.galvedex.model.Product;
import com.galvedex.model.ProductBundle;
import com.galvedex.model.ProductBundleRevision;
import com.galvedex.model.ProductCharge;
import com.galvedex.model.ProductRevision;
import com.galvedex.model.ProvisioningConstraint;
import com.galvedex.model.RateCardCharge;
import com.galvedex.model.Revision;
import com.galvedex.persistence.ChannelDAO;
import com.galvedex.persistence.ProductBundleDAO;
import com.galvedex.persistence.ProductDAO;
import com.galvedex.persistence.RevisionDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SQLQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring registers this as the bean named channelDAO; the three autowired DAOs below supply the
 * revisions, the full bundle list and the product list that getChannelRevision combines.
 */
@Repository("channelDAO")
public class ChannelDAOImpl extends GenericHibernateDAO<Channel> implements
		ChannelDAO {

	/**
	 * Supplies the products listed at the reference-catalog revision in getChannelRevision.
	 */
	@Autowired
	private ProductDAO pdao;

	/**
	 * Used only when the channel is null, to list every bundle instead of one catalog's bundles.
	 */
	@Autowired
	private ProductBundleDAO pbdao;

	/**
	 * Resolves which revision applies to a channel for a date, plus the current and future
	 * revisions used as fallbacks.
	 */
	@Autowired
	private RevisionDAO revisionDAO;

	@Override
	public Channel findByParam(String param) {
		// Starts from the inherited condition template and adds a single uuid condition; the
		// inherited lookup returns one Channel for these conditions.
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("uuid", param);
		return findDistinctByCriteriaExcludingSoftDeleted(conditions);
	}

	@Override
	public Channel findByName(String name) {
		// Same path as findByParam, with the name condition key in place of uuid.
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("name_ilike", name);
		return findDistinctByCriteriaExcludingSoftDeleted(conditions);
	}

	@Override
	public List<Channel> findByProductBundle(SearchParams params,
			ProductBundle bundle) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		// A channel qualifies when its catalog has at least one CatalogProductBundle row for the
		// bundle with removedBy null. Any such row counts, not just the latest revision of the
		// link, and the channel's own removed value must also be null.
		String query = "FROM Channel WHERE catalog IN "
				+ "(SELECT catalog FROM CatalogProductBundle"
				+ " WHERE  productBundle = :bundle and removedBy is null) and removed is null";
		parameters.put("bundle", bundle);
		// The SearchParams are passed through to findByQuery for paging.
		return findByQuery(query, parameters, params);
	}

	private List<CatalogProductBundle> getCatalogProductBundles(
			Channel channel, Revision revision) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		StringBuffer query = new StringBuffer();

		// The HQL keeps, for each bundle in the channel's catalog, the row with the highest
		// revision id not above the given revision, then drops it if that latest row has removedBy
		// set. For example, a bundle added at revision 2 and removed at revision 4 stays hidden at
		// revision 6, even though the revision 2 row was active.
		parameters.put("revisionId", revision.getId());
		parameters.put("catalog", channel.getCatalog());
		// This query returns the max catalog product bundle for a given
		// catalog and revision id
		query
				.append("from CatalogProductBundle cpb where (cpb.productBundle, cpb.catalog, cpb.revision.id) in ")
				.append(
						"( select productBundle, catalog,  max(revision.id) from CatalogProductBundle ")
				.append(
						"where catalog = :catalog and  revision.id <= :revisionId")
				.append(" group by productBundle, catalog) and cpb.removedBy is null");

		// Null SearchParams load every matching row without paging.
		List<CatalogProductBundle> catalogProductBundles = (List<CatalogProductBundle>) findGenericObjectsByQuery(
				query.toString(), parameters, null);
		return catalogProductBundles;
	}

	private List<Entitlement> getEntitlementsForTheProductBundleAndRevisionGiven(
			ProductBundle productBundle, Revision revision,
			List<Entitlement> entitlements) {
		// Filters the pre-loaded list by bundle equality. It runs once per bundle, so
		// getChannelRevision makes bundles-times-entitlements comparisons instead of issuing one
		// query per bundle.
		List<Entitlement> bundleEntitlements = new ArrayList<Entitlement>();
		for (Entitlement entitlement : entitlements) {
			if (entitlement.getProductBundle().equals(productBundle)) {
				bundleEntitlements.add(entitlement);
			}
		}
		return bundleEntitlements;
	}

	private List<Entitlement> findAllEntitlementsForRevision(Revision revision) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		StringBuffer query = new StringBuffer();
		parameters.put("revisionId", revision.getId());
		// Both subqueries keep only rows at or below the target revision. The left join pairs each
		// row with any later row for the same bundle and product, and rows with no partner
		// (ent2.id is null) are the latest. With rows at revisions 3 and 5 and revisionId 6, row 3
		// finds row 5 and is dropped while row 5 is kept; with revisionId 4 only row 3 exists, and
		// it is kept. removed_by is checked on that latest row only, so a removal hides the
		// entitlement instead of exposing an older row.
		query
				.append(
						"SELECT ent1.* from (select * from entitlements where revision_id<=:revisionId) ent1 ")
				.append(
						"LEFT JOIN (select * from entitlements where revision_id<=:revisionId) ent2 ")
				.append(
						"ON (ent1.product_bundle_id = ent2.product_bundle_id and ent1.product_id = ent2.product_id and ent1.revision_id < ent2.revision_id) ")
				.append(
						"WHERE ent2.id is null and ent1.removed_by is null ");
		// findBySQLQuery maps each result row to an Entitlement entity through addEntity.
		List<Entitlement> entitlements = (List<Entitlement>) findBySQLQuery(
				query.toString(), parameters, null, Entitlement.class);
		return entitlements;
	}

	private List<RateCardCharge> getProductBundleChargesForTheProductBundleAndRevisionGiven(
			ProductBundle productBundle, Revision revision, Channel channel,
			List<RateCardCharge> charges) {
		List<RateCardCharge> rateCardCharges = new ArrayList<RateCardCharge>();
		// if the rate card and rate card components for the product bundle does
		// not exist, do not return any charges
		if (productBundle.getRateCard() != null
				&& productBundle.getRateCard().getRateCardComponents() != null
				&& productBundle.getRateCard().getRateCardComponents().size() != 0) {
			// Every charge in the list came from a query that requires rate_card_component_id. The
			// chain from component to rate card to bundle is followed to match the given bundle.
			for (RateCardCharge rateCardCharge : charges) {
				if (rateCardCharge.getRateCardComponent().getRateCard()
						.getProductBundle().equals(productBundle)) {
					rateCardCharges.add(rateCardCharge);
				}
			}
		} else {
			// The empty list makes getProductBundleRevision treat the bundle as having no charges
			// and drop it.
			return rateCardCharges;
		}
		return rateCardCharges;
	}

	/**
	 * This methods queries and returns latest product bundle charges for the
	 * revision and channel, i.e. the charge with the largest revision per rate
	 * card component and currency
	 */
	private List<RateCardCharge> getAllProductBundleChargesForRevisionGiven(
			Revision revision, Channel channel) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		StringBuffer query = new StringBuffer();
		parameters.put("revisionId", revision.getId());
		// A null channel reads only charges with no catalog_id, while a channel reads only charges
		// tied to its catalog's id; the two sets are not merged. The latest charge is chosen per
		// rate card component and currency value. For example, component 9 with USD rows at
		// revisions 2 and 7 and revisionId 8 yields only the revision 7 row. No removed_by
		// condition is applied here.
		if (channel == null) {
			query
					.append(
							"SELECT rcc1.* from (select * from charges where revision_id <=:revisionId AND catalog_id is null and rate_card_component_id is not null) rcc1 ")
					.append(
							"LEFT JOIN (select * from charges where revision_id <=:revisionId AND catalog_id is null and rate_card_component_id is not null) rcc2 ")
					.append(
							"ON (rcc1.rate_card_component_id = rcc2.rate_card_component_id AND rcc1.revision_id < rcc2.revision_id ")
					.append("AND rcc1.currency_value_id = rcc2.currency_value_id) ")
					.append("WHERE rcc2.id is null");
		} else {
			// channel.getCatalog() must be non-null here, or this line throws a
			// NullPointerException.
			parameters.put("catalog", channel.getCatalog().getId());
			query
					.append(
							"SELECT rcc1.* from (select * from charges where revision_id <=:revisionId AND catalog_id = :catalog and rate_card_component_id is not null) rcc1 ")
					.append(
							"LEFT JOIN (select * from charges where revision_id <=:revisionId AND catalog_id = :catalog ")
					.append(" and rate_card_component_id is not null) rcc2 ")
					.append(
							"ON (rcc1.rate_card_component_id = rcc2.rate_card_component_id AND rcc1.revision_id < rcc2.revision_id ")
					.append("AND rcc1.currency_value_id = rcc2.currency_value_id) ")
					.append("WHERE rcc2.id is null");
		}

		List<RateCardCharge> rateCardCharges = (List<RateCardCharge>) findBySQLQuery(
				query.toString(), parameters, null, RateCardCharge.class);
		return rateCardCharges;
	}

	/**
	 * Helper method to run the query using the SQL query and the entity(For
	 * Hibernate to determine the datatype) as well as searchparams and
	 * parameters
	 */
	@SuppressWarnings("unchecked")
	private List<?> findBySQLQuery(String query,
			Map<String, Object> parameters, SearchParams params,
			Class<?> entityClass) {
		// createSQLQuery runs native SQL, so the table and column names in the callers' strings
		// are database names, not entity properties.
		SQLQuery preparedQuery = getSession().createSQLQuery(query);
		// addEntity makes Hibernate map each result row to the given entity; every caller selects
		// alias.* so that all columns of the entity's table are present.
		preparedQuery.addEntity(entityClass);
		if (params != null) {
			// maxResults is set only when positive, so zero or a negative value means no limit;
			// the start offset is always applied when params is present.
			if (params.getMaxResults() > 0)
				preparedQuery.setMaxResults(params.getMaxResults());
			preparedQuery.setFirstResult(params.getStart());
		}

		if (parameters != null) {
			for (Map.Entry<String, Object> entry : parameters.entrySet()) {
				// Collection values are bound with setParameterList, so an IN (:name) clause
				// expands to one placeholder per element; every other value binds as a single
				// parameter.
				if (entry.getValue() instanceof Collection<?>)
					preparedQuery.setParameterList(entry.getKey(),
							(Collection<?>) entry.getValue());
				else
					preparedQuery.setParameter(entry.getKey(), entry.getValue());
			}
		}
		return preparedQuery.list();
	}

	/**
	 * This method returns list of provisioning constraints for the product
	 * bundle from the list given.
	 */
	private List<ProvisioningConstraint> getProvisioningConstraintsForTheProductBundleAndRevisionGiven(
			ProductBundle productBundle, Revision revision,
			List<ProvisioningConstraint> provisioningConstraints) {
		// Uses the same in-memory filter as for entitlements, matching on the constraint's bundle.
		List<ProvisioningConstraint> bundleProvisioningConstraint = new ArrayList<ProvisioningConstraint>();
		for (ProvisioningConstraint provisioningConstraint : provisioningConstraints) {
			if (provisioningConstraint.getProductBundle().equals(productBundle)) {
				bundleProvisioningConstraint.add(provisioningConstraint);
			}
		}
		return bundleProvisioningConstraint;
	}

	/**
	 * This method returns list of all provisioning constraints for the product revision given
	 */
	private List<ProvisioningConstraint> getAllProvisioningConstraintsForTheRevisionGiven(
			Revision revision) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		StringBuffer query = new StringBuffer();
		// The latest constraint is chosen per bundle, val and association. Two constraints on one
		// bundle with different values therefore both survive, while a later row with the same
		// triple supersedes an earlier one.
		parameters.put("revisionId", revision.getId());
		// this query returns latest most provisioning constraints.
		// This query filters the list of provisioning constraints by joining on the entity itself and searching for the largest rev
		query.append(
				"SELECT p1.* from (select * from provisioning_constraints where revision_id <= :revisionId) p1 ")
				.append(
						"LEFT JOIN  (select * from provisioning_constraints where revision_id <= :revisionId) p2 ")
				.append(
						"ON(p1.product_bundle_id = p2.product_bundle_id and p1.revision_id<p2.revision_id and ")
				.append(
						" p1.val = p2.val and p1.association = p2.association) ").append(
						" WHERE p2.id is null and p1.removed_by is null");
		List<ProvisioningConstraint> provisioningConstraint = (List<ProvisioningConstraint>) findBySQLQuery(
				query.toString(), parameters, null,
				ProvisioningConstraint.class);
		return provisioningConstraint;
	}

	/**
	 * This method returns the mediation rules of the given product from the
	 * list given.
	 */
	private List<MediationRule> getMediationRulesForTheProductAndRevisionGiven(
			Product product, Revision revision,
			List<MediationRule> mediationRules) {
		// Matches on the rule's product with equals, so each product revision receives only its
		// own rules from the shared list.
		List<MediationRule> productMediationRules = new ArrayList<MediationRule>();
		for (MediationRule mediationRule : mediationRules) {
			if (mediationRule.getProduct().equals(product))
				productMediationRules.add(mediationRule);
		}
		return productMediationRules;
	}

	/**
	 * This method returns the list of mediation rules given the current revision and latest entry in the table
	 */
	private List<MediationRule> getAllMediationRulesForTheRevisionGiven(
			Revision revision) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		StringBuffer query = new StringBuffer();
		// The latest rule is chosen per product and source usage type; a rule whose latest row has
		// removed_by set is left out entirely.
		parameters.put("revisionId", revision.getId());
		// The query filters the entries by doing the same query as in the product bundle
		query
				.append(
						"SELECT m1.* from (select * from mediation_rules where revision_id<=:revisionId) m1 ")
				.append(
						"LEFT JOIN (select * from mediation_rules where revision_id<=:revisionId) m2 ")
				.append(
						"ON(m1.product_id = m2.product_id ").append(
						" AND m1.revision_id < m2.revision_id ").append(
						" AND m1.source_usage_type_id = m2.source_usage_type_id) ").append(
						" WHERE m2.id is null and m1.removed_by is null");
		List<MediationRule> mediationRules = (List<MediationRule>) findBySQLQuery(
				query.toString(), parameters, null, MediationRule.class);
		return mediationRules;
	}

	/**
	 * This method returns the product charges for a product specific to the list of product requested
	 */
	private List<ProductCharge> getProductChargesForTheProductAndRevisionGiven(
			Product product, Revision revision, Channel channel,
			List<ProductCharge> charges) {
		// Filters the shared charge list by product; an empty result makes getProductRevision
		// return null.
		List<ProductCharge> productCharges = new ArrayList<ProductCharge>();
		for (ProductCharge charge : charges) {
			if (charge.getProduct().equals(product))
				productCharges.add(charge);
		}

		return productCharges;
	}

	/**
	 * This method does the filtration by querying on the charges table by itself
	 * and selecting the entries with the largest revision per product and currency
	 */
	private List<ProductCharge> getAllProductChargesRevisionGiven(
			Revision revision, Channel channel) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		StringBuffer query = new StringBuffer();
		parameters.put("revisionId", revision.getId());
		// As with bundle charges, a null channel reads rows with no catalog and a channel reads
		// only its catalog's rows. The latest charge is chosen per product and currency value, and
		// product_id is not null limits rows to charges that have a product.
		if (channel == null) {
			query
					.append(
							"SELECT p1.* from (select * from charges where revision_id <=:revisionId AND catalog_id is null and product_id is not null) p1 ")
					.append(
							"LEFT JOIN (select * from charges where revision_id <=:revisionId AND catalog_id is null and product_id is not null) p2 ")
					.append(
							"ON (p1.product_id = p2.product_id ")
					.append(
							"AND p1.revision_id < p2.revision_id ")
					.append(
							"AND p1.currency_value_id = p2.currency_value_id) ")
					.append(
							"WHERE p2.id is null");
		} else {
			parameters.put("catalog", channel.getCatalog().getId());
			query
					.append(
							"SELECT p1.* from (select * from charges where revision_id <=:revisionId AND catalog_id =:catalog and product_id is not null) p1 ")
					.append(
							"LEFT JOIN (select * from charges where revision_id <=:revisionId AND catalog_id =:catalog and product_id is not null) p2 ")
					.append(
							"ON (p1.product_id = p2.product_id ")
					.append(
							"AND p1.revision_id < p2.revision_id ")
					.append(
							"AND p1.currency_value_id = p2.currency_value_id) ")
					.append(
							"WHERE p2.id is null");
		}

		List<ProductCharge> productCharges = (List<ProductCharge>) findBySQLQuery(
				query.toString(), parameters, null, ProductCharge.class);
		return productCharges;
	}

	/**
	 * This will not include anything that has no charges or anything which is deleted or removed
	 */
	@Override
	public ChannelRevision getChannelRevision(Channel channel, Date date) {
		// A fresh result is built on each call and filled in two passes, bundles first and then
		// products.
		ChannelRevision channelRevision = new ChannelRevision();
		channelRevision.setChannel(channel);
		List<ProductBundleRevision> productBundleRevisions = new ArrayList<ProductBundleRevision>();
		List<ProductRevision> productRevisions = new ArrayList<ProductRevision>();

		// Get the revision of the channel for the date given
		Revision channelSpecificRevision = revisionDAO
				.getRevisionForTheDateGiven(date, channel);

		// if no revision exists for the date and the channel has no current
		// revision, use the future revision of the channel
		if (channelSpecificRevision == null
				&& revisionDAO.getCurrentRevision(channel) == null) {
			// Reached only when no revision matches the date and the channel has no current
			// revision. If a current revision exists but none matches the date, the revision stays
			// null and the method returns null below.
			channelSpecificRevision = revisionDAO.getFutureRevision(channel);
		}

		// if no channel specific revision can be found
		if (channelSpecificRevision == null)
			return null;

		channelRevision.setRevision(channelSpecificRevision);

		// For a null channel the reference revision stays equal to the channel revision, so every
		// query uses the same revision.
		Revision channelReferenceCatalogSpecificRevision = channelSpecificRevision;

		// For Custom user get the revision of the rate card catalog; a channel revision not linked
		// to one reads the reference catalog's current revision, as a new channel is linked
		if (channel != null) {
			// Looks up the link row for this exact channel revision; without one, the reference
			// catalog's current revision, from getCurrentRevision(null), is used.
			ChannelReferenceCatalogRevision channelReferenceCatalogRevision = getChannelReferenceCatalogRevision(
					channel, channelSpecificRevision);
			channelReferenceCatalogSpecificRevision = channelReferenceCatalogRevision != null ? channelReferenceCatalogRevision
					.getReferenceCatalogRevision() : revisionDAO.getCurrentRevision(null);
		}

		// List of all the entitlements, provisioning constraints and charges
		List<Entitlement> entitlements = findAllEntitlementsForRevision(channelReferenceCatalogSpecificRevision);
		// Entitlements, constraints and mediation rules are read at the reference-catalog
		// revision, while charges use the channel revision and the channel's catalog.
		List<ProvisioningConstraint> provisioningConstraints = getAllProvisioningConstraintsForTheRevisionGiven(channelReferenceCatalogSpecificRevision);
		List<RateCardCharge> rateCardCharges = getAllProductBundleChargesForRevisionGiven(
				channelSpecificRevision, channel);

		// For the custom user (as opposed to Public user), we should only be
		// returning the product bundles associated with their catalog
		if (channel != null) {

			// Get the latest CatalogProductBundles for the catalog
			// associated with this channel revision
			for (CatalogProductBundle catalogProductBundle : getCatalogProductBundles(
					channel, channelSpecificRevision)) {
				// A null result means the bundle has no charges for this channel revision, so it
				// is left out of both the list and the map.
				ProductBundleRevision productBundleRevision = getProductBundleRevision(
						catalogProductBundle.getProductBundle(),
						channelReferenceCatalogSpecificRevision,
						channelSpecificRevision, channel, entitlements,
						provisioningConstraints, rateCardCharges);
				if (productBundleRevision != null) {
					productBundleRevisions.add(productBundleRevision);
					channelRevision.getProductBundleRevisionsMap().put(
							productBundleRevision.getProductBundle(),
							productBundleRevision);
				}
			}
		} else {
			// With no channel, every bundle from pbdao is considered, using an empty condition map
			// and default SearchParams.
			for (ProductBundle productBundle : pbdao
					.findByCriteriaExcludingSoftDeleted(new SearchParams(),
							new HashMap<String, Object>())) {
				ProductBundleRevision productBundleRevision = getProductBundleRevision(
						productBundle,
						channelReferenceCatalogSpecificRevision,
						channelSpecificRevision, channel, entitlements,
						provisioningConstraints, rateCardCharges);
				// only add the product bundle if it has charges
				if (productBundleRevision != null) {
					productBundleRevisions.add(productBundleRevision);
					channelRevision.getProductBundleRevisionsMap().put(
							productBundleRevision.getProductBundle(),
							productBundleRevision);
				}
			}
		}

		// Sorting happens after all bundles are collected; it changes only the list, not the map.
		Collections.sort(productBundleRevisions, new ProductBundleRevisionSortOrderSort());
		channelRevision.setProductBundleRevisions(productBundleRevisions);
		
		// For all the products, mediation rules and product charges for a revision
				// Following similar approach as above
		List<MediationRule> mediationRules = getAllMediationRulesForTheRevisionGiven(channelReferenceCatalogSpecificRevision);
		List<ProductCharge> productCharges = getAllProductChargesRevisionGiven(
				channelSpecificRevision, channel);
		
		// Products come from pdao at the reference revision, with null for the last two arguments;
		// each is kept only if getProductRevision finds charges.
		for (Product product : pdao.listProductsForTheRevisionGiven(new SearchParams(),
				new HashMap<String, Object>(),
				channelReferenceCatalogSpecificRevision, null, null)) {
			ProductRevision productRevision = getProductRevision(
					product,
					channelReferenceCatalogSpecificRevision,
					channelSpecificRevision, channel,
					mediationRules, productCharges);
			// only add the product if it has charges
			if (productRevision != null) {
				productRevisions.add(productRevision);
				channelRevision.getProductRevisionsMap().put(
						productRevision.getProduct(),
						productRevision);
			}
		}
		
		channelRevision.setProductRevisions(productRevisions);
		return channelRevision;
	}

	private ProductBundleRevision getProductBundleRevision(
			ProductBundle productBundle,
			Revision channelReferenceCatalogSpecificRevision,
			Revision channelSpecificRevision, Channel channel,
			List<Entitlement> entitlements,
			List<ProvisioningConstraint> provisioningConstraints,
			List<RateCardCharge> charges) {
		// The bundle revision records the channel revision, even though its entitlements and
		// constraints were resolved at the reference revision.
		ProductBundleRevision productBundleRevision = new ProductBundleRevision();
		productBundleRevision.setProductBundle(productBundle);
		productBundleRevision.setRevision(channelSpecificRevision);

		// Get entitlements
		productBundleRevision
				.setEntitlements(getEntitlementsForTheProductBundleAndRevisionGiven(
						productBundle,
						channelReferenceCatalogSpecificRevision, entitlements));

		// Get provisioning constraints
		productBundleRevision
				.setProvisioningConstraints(getProvisioningConstraintsForTheProductBundleAndRevisionGiven(
						productBundle,
						channelReferenceCatalogSpecificRevision,
						provisioningConstraints));

		// Get charges for the product bundle revision which includes all
		// the charges associated with
		// rate card revision.
		List<RateCardCharge> rateCardCharges = getProductBundleChargesForTheProductBundleAndRevisionGiven(
				productBundle, channelSpecificRevision, channel, charges);

		// try to get all the charges for the product bundle and revision
		if (rateCardCharges != null && rateCardCharges.size() > 0) {
			// Only bundles with at least one charge are returned; entitlements or constraints
			// alone are not enough.
			productBundleRevision.setRateCardCharges(rateCardCharges);
			return productBundleRevision;
		}
		return null;
	}

	private ProductRevision getProductRevision(
			Product product,
			Revision channelReferenceCatalogSpecificRevision,
			Revision channelSpecificRevision, Channel channel,
			List<MediationRule> mediationRules, List<ProductCharge> charges) {
		ProductRevision productRevision = new ProductRevision();
		productRevision.setProduct(product);
		// As with bundles, the product revision records the channel revision and is returned only
		// when at least one product charge matches.
		productRevision.setRevision(channelSpecificRevision);

		// Get mediatin rules
		productRevision
				.setMediationRules(getMediationRulesForTheProductAndRevisionGiven(
						product,
						channelReferenceCatalogSpecificRevision, mediationRules));

		List<ProductCharge> productCharges = getProductChargesForTheProductAndRevisionGiven(
				product, channelSpecificRevision, channel, charges);

		// try to get all the charges for the product and channel specific revision
		if (productCharges != null && productCharges.size() > 0) {
			productRevision.setProductCharges(productCharges);
			return productRevision;
		}
		return null;
	}

	@Override
	@Transactional
	public Object saveGenericEntity(Object object) {
		// Runs the inherited save inside a Spring transaction, for an entity of any type, and
		// returns what save returns.
		return save(object);
	}

	/**
	 * Orders bundle revisions by ascending bundle sort order, and by ascending numeric id on ties.
	 * Sort orders 2 and 5 give -1; an equal sort order of 3 with ids 7 and 4 gives 7 - 4 = 3, so
	 * the bundle with id 4 comes first. The id's string form must parse as an int, or
	 * Integer.valueOf throws NumberFormatException.
	 */
	class ProductBundleRevisionSortOrderSort implements Comparator<ProductBundleRevision>{

		@Override
		public int compare(ProductBundleRevision bundle1, ProductBundleRevision bundle2) {
			if (bundle1.getProductBundle().getSortOrder() > bundle2
					.getProductBundle().getSortOrder()) {
				return 1;
			} else if (bundle1.getProductBundle().getSortOrder() == bundle2
					.getProductBundle().getSortOrder()) {
				return Integer.valueOf(
						bundle1.getProductBundle().getId().toString())
						.intValue()
						- Integer
								.valueOf(
										bundle2.getProductBundle().getId()
												.toString()).intValue();
			} else {
				return -1;
			}				
		}		
	}

	@Override
	public ChannelReferenceCatalogRevision getChannelReferenceCatalogRevision(Channel channel, Revision revision) {
	    // Matches on the channel and revision entities and returns the first row found. It returns
	    // null when there is none, which makes getChannelRevision fall back to the current
	    // reference revision.
	    ChannelReferenceCatalogRevision channelReferenceCatalogRevision = null;
	    Map<String, Object> parameters = new HashMap<String, Object>();
        StringBuffer query = new StringBuffer();
        parameters.put("revision", revision);
        parameters.put("channel", channel);
        query.append("from ChannelReferenceCatalogRevision where channel =:channel and channelRevision =:revision");
        
        List<ChannelReferenceCatalogRevision> channelReferenceCatalogRevisions = (List<ChannelReferenceCatalogRevision>) findGenericObjectsByQuery(
                query.toString(), parameters, null);
        if(channelReferenceCatalogRevisions.size()>0) {
            channelReferenceCatalogRevision = channelReferenceCatalogRevisions.get(0);
        }
        return channelReferenceCatalogRevision;
    }

	@Override
    public ChannelReferenceCatalogRevision getCurrentChannelReferenceCatalogRevision(Channel channel) {
        ChannelReferenceCatalogRevision channelReferenceCatalogRevision = null;
        Map<String, Object> parameters = new HashMap<String, Object>();
        StringBuffer query = new StringBuffer();
        parameters.put("channel", channel);
        // Descending order on the channel revision id makes the first row the link for the
        // channel's highest revision id; null is returned when the channel has no link.
        query.append("FROM ChannelReferenceCatalogRevision WHERE channel = :channel ORDER BY channelRevision.id DESC ");
        
        List<ChannelReferenceCatalogRevision> channelReferenceCatalogRevisions = (List<ChannelReferenceCatalogRevision>) findGenericObjectsByQuery(
                query.toString(), parameters, null);
        if(channelReferenceCatalogRevisions.size()>0) {
            channelReferenceCatalogRevision = channelReferenceCatalogRevisions.get(0);
        }
        return channelReferenceCatalogRevision;
    }

    @Override
    public Channel findByNameInDirectoryServer(String name) {
        // Same single-result lookup as findByParam, keyed on nameInDirectoryServer.
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("nameInDirectoryServer", name);
        return findDistinctByCriteriaExcludingSoftDeleted(conditions);
    }
}
