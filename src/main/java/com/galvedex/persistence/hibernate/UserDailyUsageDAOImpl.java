/*
 * Reads user daily usage in two ways. In HQL it loads a user's rows whose
 * updatedInAccountStatement is 0. In native SQL it sums daily usage and spend per tenant, user,
 * subscription and product over the billing period that holds a date, then joins each product's
 * entitlement, unit and code, the tenant's currency and the subscription uuid. The aggregated rows
 * come back as Object[] arrays ordered as the addScalar calls declare.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Product;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.usage.model.UsageFetchLevel;
import com.galvedex.usage.model.UserDailyUsage;
import com.galvedex.usage.persistence.UserDailyUsageDAO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.stereotype.Repository;

@Repository("userDailyUsageDAO")
public class UserDailyUsageDAOImpl extends GenericHibernateDAO<UserDailyUsage> implements UserDailyUsageDAO {

    /** The columns a caller may sort the aggregated usage by; the name goes into the SQL as is. */
    private static final Set<String> SORTABLE_COLUMNS = new HashSet<String>(Arrays.asList("product_code",
            "raw_usage", "rated_usage", "entitlement", "usage_unit"));

    @Override
    public List<UserDailyUsage> getUpdatableUserDailyUsage(User user) {
        Map<String, Object> params = getConditionsTemplate();
        params.put("user", user);
        // Day order with id as the tie-break gives rows of the same day a stable order.
        return findByQuery("from UserDailyUsage u where u.user = :user and u.updatedInAccountStatement = 0"
                + " order by u.usageDate, u.id", params, null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Object[]> getAggregatedProductUsage(Tenant tenant, User user, Date date,
            UsageFetchLevel usageFetchLevel, String orderBy, boolean ascending, List<Product> products) {
        // A null orderBy means product_code; any other value must be in SORTABLE_COLUMNS because
        // it is concatenated into the SQL, not bound.
        String orderColumn = orderBy == null ? "product_code" : orderBy;
        if (!SORTABLE_COLUMNS.contains(orderColumn)) {
            throw new IllegalArgumentException("Cannot order aggregated usage by " + orderBy);
        }
        // TENANT filters by tenant, USER by tenant and user, and any other level, null included,
        // by neither, which covers all tenants' usage in the period.
        boolean byTenant = usageFetchLevel == UsageFetchLevel.TENANT || usageFetchLevel == UsageFetchLevel.USER;
        boolean byUser = usageFetchLevel == UsageFetchLevel.USER;

        // One row per tenant, user, subscription and product whose billing period contains date.
        StringBuilder usage = new StringBuilder("select u.tenant_id, u.user_id, u.subscription_id, u.product_id,"
                + " sum(u.daily_usage) as raw_usage, sum(u.daily_spend) as rated_usage from user_daily_usage u"
                + " where u.billing_period_start_date <= :date and u.billing_period_end_date >= :date");
        if (byTenant) {
            usage.append(" and u.tenant_id = :tenantId");
        }
        if (byUser) {
            usage.append(" and u.user_id = :userId");
        }
        // A null product list means all products; a non-null one, even an empty one, restricts the
        // rows.
        if (products != null) {
            usage.append(" and u.product_id in (:productIds)");
        }
        usage.append(" group by u.tenant_id, u.user_id, u.subscription_id, u.product_id");

        // The entitlement is the subscription bundle's one for the product in the latest revision
        // started by the date.
        String sql = "select agg.tenant_id, agg.user_id, agg.raw_usage, agg.rated_usage,"
                + " cast(coalesce((select e.included_units from entitlements e"
                + " left join revisions r on r.id = e.revision_id"
                + " where e.product_bundle_id = s.product_bundle_id and e.product_id = agg.product_id"
                + " and e.removed is null and (r.id is null or r.start_date <= :date)"
                + " order by r.start_date desc, e.id desc limit 1), 0) as decimal(19, 4)) as entitlement,"
                + " p.uom as usage_unit, agg.product_id, agg.subscription_id, cv.conversion_factor,"
                + " s.uuid as subscription_uuid, p.code as product_code, cv.currency_code"
                + " from (" + usage + ") agg"
                + " join products p on p.id = agg.product_id"
                + " join tenants t on t.id = agg.tenant_id"
                + " left join currency_value cv on cv.id = t.currency"
                + " left join subscriptions s on s.id = agg.subscription_id"
                + " order by " + orderColumn + (ascending ? " asc" : " desc") + ", product_code, agg.subscription_id";

        // In the SQL above, an entitlement without a revision counts as started, start-date ties
        // go to the higher entitlement id, and no match gives 0; the left joins keep rows that
        // lack a subscription or currency, with those columns null.
        SQLQuery query = getSession().createSQLQuery(sql);
        // Registers UserDailyUsage as the query space of this native SQL, which Hibernate uses to
        // decide which pending entity changes to flush before running it and which caches relate
        // to it.
        query.addSynchronizedEntityClass(UserDailyUsage.class);
        // Typed scalars fix both the value types and the order: the row array holds tenant_id at
        // index 0 through currency_code at index 11, with the sums and conversion_factor as
        // BigDecimal.
        query.addScalar("tenant_id", StandardBasicTypes.LONG);
        query.addScalar("user_id", StandardBasicTypes.LONG);
        query.addScalar("raw_usage", StandardBasicTypes.BIG_DECIMAL);
        query.addScalar("rated_usage", StandardBasicTypes.BIG_DECIMAL);
        query.addScalar("entitlement", StandardBasicTypes.BIG_DECIMAL);
        query.addScalar("usage_unit", StandardBasicTypes.STRING);
        query.addScalar("product_id", StandardBasicTypes.LONG);
        query.addScalar("subscription_id", StandardBasicTypes.LONG);
        query.addScalar("conversion_factor", StandardBasicTypes.BIG_DECIMAL);
        query.addScalar("subscription_uuid", StandardBasicTypes.STRING);
        query.addScalar("product_code", StandardBasicTypes.STRING);
        query.addScalar("currency_code", StandardBasicTypes.STRING);

        query.setTimestamp("date", date);
        if (byTenant) {
            // tenant must be non-null at TENANT or USER level, and user at USER level, because
            // their ids are read only when the matching clause was appended.
            query.setParameter("tenantId", tenant.getId());
        }
        if (byUser) {
            query.setParameter("userId", user.getId());
        }
        if (products != null) {
            List<Long> productIds = new ArrayList<Long>();
            for (Product product : products) {
                productIds.add(product.getId());
            }
            // An empty list matches no product; -1 keeps the IN clause valid SQL.
            if (productIds.isEmpty()) {
                productIds.add(-1L);
            }
            query.setParameterList("productIds", productIds);
        }
        return query.list();
    }
}
