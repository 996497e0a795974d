package com.galvedex.usage.persistence;

import com.galvedex.model.Product;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.usage.model.UsageFetchLevel;
import com.galvedex.usage.model.UserDailyUsage;
import com.galvedex.persistence.GenericDAO;

import java.util.Date;
import java.util.List;

/**
 * getAggregatedProductUsage returns untyped rows, and callers read each column by the position
 * listed there. Reordering its select breaks every reader. Rows left at updatedInAccountStatement
 * 0 are the ones getUpdatableUserDailyUsage still returns.
 */
public interface UserDailyUsageDAO extends GenericDAO<UserDailyUsage> {

    /**
     * The user's daily usage not yet billed on a close-out invoice, oldest day first.
     */
    List<UserDailyUsage> getUpdatableUserDailyUsage(User user);

    /**
     * Usage summed over the billing period that contains the date, one row per tenant, user,
     * subscription and product: the tenant (USER and TENANT levels) and the user (USER level)
     * filter it, and a non-null product list keeps those products only. Each row holds 0 tenant
     * id, 1 user id, 2 raw usage, 3 rated usage, 4 entitlement (-1 unlimited, 0 when the bundle
     * has none), 5 usage unit, 6 product id, 7 subscription id, 8 conversion factor of the
     * tenant's currency, 9 subscription uuid, 10 product code and 11 currency code. orderBy is one
     * of the column names product_code, raw_usage, rated_usage, entitlement or usage_unit (null:
     * product code).
     */
    List<Object[]> getAggregatedProductUsage(Tenant tenant, User user, Date date, UsageFetchLevel usageFetchLevel,
            String orderBy, boolean ascending, List<Product> products);
}
