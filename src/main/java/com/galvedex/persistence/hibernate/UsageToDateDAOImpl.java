package com.galvedex.persistence.hibernate;

import com.galvedex.portal.config.SearchParams;
import com.galvedex.usage.model.UsageToDate;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

/**
 * The queries that tenant and user usage to date share; holder names the tenant or user property.
 */
public abstract class UsageToDateDAOImpl<T extends UsageToDate> extends GenericHibernateDAO<T> {

    /**
     * The holder's usage of the billing period that holds the date.
     */
    protected List<T> findMonthToDate(String holder, Object value, Calendar billingPeriodDate, SearchParams params) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put(holder, value);
        // Both bounds are inclusive. A period running from day 1 to day 30 is found for day 1 and
        // for day 30.
        conditions.put("billingPeriodStartDate_le", billingPeriodDate.getTime());
        conditions.put("billingPeriodEndDate_ge", billingPeriodDate.getTime());
        return findByCriteria(params, conditions);
    }

    /**
     * The holder's usage that has a quantity but no spend yet.
     */
    @SuppressWarnings("unchecked")
    protected List<T> findUnrated(String holder, Object value, SearchParams params) {
        Criteria criteria = getCriteria(params);
        criteria.add(Restrictions.eq(holder, value));
        // Rows with zero or null usage are left out, because there is nothing to rate.
        criteria.add(Restrictions.gt("usageToDate", BigDecimal.ZERO));
        // A zero spend is treated the same as no spend.
        criteria.add(Restrictions.or(Restrictions.isNull("spendToDate"), Restrictions.eq("spendToDate", BigDecimal.ZERO)));
        return criteria.list();
    }
}
