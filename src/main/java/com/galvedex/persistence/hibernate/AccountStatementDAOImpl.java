/*
 * Hibernate queries over account statements and their sales ledger records, for one tenant or
 * across all tenants. Most methods fill a conditions map from getConditionsTemplate and pass HQL
 * to the inherited findByQuery or findCountByQuery. getAccountStatements,
 * getAllRenewalChargesGroupByCurrency, getSalesLedgerRecord,
 * listPaymentAndCreditsSalesLedgerRecords and removeAllInvoices instead build a Query on the
 * current session. Statement lists are ordered by billing period start, except
 * getProvisionalStatementsBefore, which orders by period end. removeAllInvoices only changes
 * loaded entities, so its changes reach the database when the session flushes.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Invoice;
import com.galvedex.model.Tenant;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.SalesLedgerRecord;
import com.galvedex.persistence.billing.AccountStatementDAO;
import com.galvedex.portal.config.SearchParams;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.springframework.stereotype.Repository;

/**
 * The Spring container registers this implementation under the bean name accountStatementDAO.
 */
@Repository("accountStatementDAO")
public class AccountStatementDAOImpl extends GenericHibernateDAO<AccountStatement> implements AccountStatementDAO {

    @Override
    public List<AccountStatement> findAllAccountStatementHavingDueInvoices(Tenant tenant, String state) {
        Map<String, Object> params = getConditionsTemplate();
        params.put("tenant", tenant);
        // Enum valueOf needs the exact constant name: an unknown name throws
        // IllegalArgumentException and a null one throws NullPointerException, both before any
        // query runs.
        params.put("state", AccountStatement.State.valueOf(state));
        params.put("invoiceType", SalesLedgerRecord.Type.INVOICE);
        // The amount due must be strictly above zero, so a statement whose invoices all have
        // amountDue 0 is left out.
        params.put("zero", BigDecimal.ZERO);
        // The same test as the billing services apply to the statement's debit records.
        String query = "from AccountStatement s where s.tenant = :tenant and s.state = :state"
                + " and exists (select r.id from SalesLedgerDebitRecord r where r.accountStatement = s"
                + " and r.type = :invoiceType and r.invoice.amountDue > :zero)";
        return findByQuery(query, params, newestFirst("s"));
    }

    @Override
    public AccountStatement findByDate(Tenant tenant, Date date) {
        Map<String, Object> params = getConditionsTemplate();
        params.put("tenant", tenant);
        params.put("date", date);
        // Sorting by start descending and keeping one row settles overlapping periods in favour of
        // the one that started latest.
        SearchParams searchParams = newestFirst("s");
        searchParams.setMaxResults(1);
        return first(findByQuery("from AccountStatement s where s.tenant = :tenant"
                + " and s.billingPeriodStartDate <= :date and s.billingPeriodEndDate >= :date", params, searchParams));
    }

    @Override
    public AccountStatement findByParam(String uuid) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("uuid", uuid);
        return findDistinctByCriteria(conditions);
    }

    @Override
    public List<AccountStatement> getAccountStatements(Tenant tenant, AccountStatement.State state, Integer pageNo,
            Integer pageSize, Boolean settled, AccountStatement.OrderBy orderBy, Boolean isAscending) {
        Map<String, Object> params = getConditionsTemplate();
        // The always-true 1 = 1 lets each optional filter below be appended with a leading "and",
        // whatever mix of filters is present.
        StringBuilder query = new StringBuilder("from AccountStatement s where 1 = 1");
        if (tenant != null) {
            query.append(" and s.tenant = :tenant");
            params.put("tenant", tenant);
        }
        if (state != null) {
            query.append(" and s.state = :state");
            params.put("state", state);
        }
        if (settled != null) {
            query.append(" and s.settled = :settled");
            params.put("settled", settled);
        }
        // A null isAscending counts as false, so the default order is descending.
        String direction = Boolean.TRUE.equals(isAscending) ? "asc" : "desc";
        // s.id breaks ties between statements with the same period start, so the order, and with
        // it each page, is the same on every call.
        query.append(" order by s.billingPeriodStartDate ").append(direction).append(", s.id ").append(direction);

        Query preparedQuery = getSession().createQuery(query.toString());
        // This binds exactly the parameters whose filters were appended, so no named parameter is
        // left unbound or unused.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            preparedQuery.setParameter(entry.getKey(), entry.getValue());
        }
        // Paging applies when either value is positive, and a missing or non-positive one falls
        // back to page 1 or a size of 1. Example: pageNo 3 and pageSize 10 skip 20 rows and return
        // up to 10. pageNo 2 with a null pageSize skips 1 row and returns one.
        if ((pageSize != null && pageSize > 0) || (pageNo != null && pageNo > 0)) {
            int page = (pageNo != null && pageNo > 0) ? pageNo : 1;
            int size = (pageSize != null && pageSize > 0) ? pageSize : 1;
            preparedQuery.setFirstResult((page - 1) * size);
            preparedQuery.setMaxResults(size);
        }
        @SuppressWarnings("unchecked")
        List<AccountStatement> statements = preparedQuery.list();
        return statements;
    }

    @Override
    public List<AccountStatement> getAccountStatementsAfter(Date date, Tenant tenant, AccountStatement.State state,
            int pageNo, int pageSize, SearchParams.Order order) {
        Map<String, Object> params = getConditionsTemplate();
        params.put("date", date);
        params.put("tenant", tenant);
        params.put("state", state);
        SearchParams searchParams = new SearchParams();
        // A null order falls back to ascending, so the oldest billing period comes first.
        searchParams.setOrderBy("s.billingPeriodStartDate", order == null ? SearchParams.Order.ASC : order);
        // A pageSize of 0 or less sets no start or limit, and a pageNo below 1 counts as page 1.
        // Example: pageNo 0 with pageSize 5 starts at row 0, and pageNo 4 starts at row 15.
        if (pageSize > 0) {
            searchParams.setStart((Math.max(pageNo, 1) - 1) * pageSize);
            searchParams.setMaxResults(pageSize);
        }
        // The comparison is strict, so a statement that starts exactly on the date is left out.
        return findByQuery("from AccountStatement s where s.tenant = :tenant and s.state = :state"
                + " and s.billingPeriodStartDate > :date", params, searchParams);
    }

    @Override
    public BigDecimal getAllRenewalChargesGroupByCurrency() {
        // Grouping by currency lets each group's sum be scaled once by its factor. The left join
        // keeps tenants that have no currency, and their factor comes back null.
        Query query = getSession().createQuery("select sum(s.renewalCharges), c.conversionFactor"
                + " from AccountStatement s join s.tenant t left join t.currency c"
                + " where s.state = :state group by c.id, c.conversionFactor");
        query.setParameter("state", AccountStatement.State.PROVISIONAL);
        BigDecimal total = BigDecimal.ZERO;
        for (Object row : query.list()) {
            Object[] columns = (Object[]) row;
            BigDecimal renewalCharges = (BigDecimal) columns[0];
            BigDecimal conversionFactor = (BigDecimal) columns[1];
            // A group's sum is null only when none of its rows has renewal charges, and such a
            // group adds nothing.
            if (renewalCharges != null) {
                // A missing factor adds the sum unscaled. Example: groups (100, 0.5) and (20,
                // null) give 50 + 20 = 70.
                total = total.add(conversionFactor == null ? renewalCharges : renewalCharges.multiply(conversionFactor));
            }
        }
        return total;
    }

    @Override
    public Long getPaymentAndCreditsSalesLedgerRecordCount(Tenant tenant) {
        Map<String, Object> params = getConditionsTemplate();
        params.put("tenant", tenant);
        // It uses the same filter as listPaymentAndCreditsSalesLedgerRecords, so the count equals
        // the number of rows that list returns unpaged.
        return findCountByQuery("select count(r.id) from SalesLedgerCreditRecord r where r.tenant = :tenant"
                + " and r.voided = false", params);
    }

    @Override
    public List<AccountStatement> getProvisionalStatementsBefore(Date date, Tenant tenant) {
        Map<String, Object> params = getConditionsTemplate();
        params.put("tenant", tenant);
        params.put("state", AccountStatement.State.PROVISIONAL);
        params.put("date", date);
        SearchParams searchParams = new SearchParams();
        searchParams.setOrderBy("s.billingPeriodEndDate", SearchParams.Order.DESC);
        // The comparison is strict, so a period that ends on the date itself is not included.
        return findByQuery("from AccountStatement s where s.tenant = :tenant and s.state = :state"
                + " and s.billingPeriodEndDate < :date", params, searchParams);
    }

    @Override
    public SalesLedgerRecord getSalesLedgerRecord(String uuid) {
        // uniqueResult returns null when nothing matches and throws NonUniqueResultException when
        // the uuid matches more than one record.
        Query query = getSession().createQuery("from SalesLedgerRecord r where r.uuid = :uuid");
        query.setParameter("uuid", uuid);
        return (SalesLedgerRecord) query.uniqueResult();
    }

    @Override
    public List<SalesLedgerRecord> listPaymentAndCreditsSalesLedgerRecords(Tenant tenant, int pageNo, int pageSize) {
        // id desc breaks ties between records created at the same instant, which keeps their order
        // fixed across pages.
        Query query = getSession().createQuery("from SalesLedgerCreditRecord r where r.tenant = :tenant"
                + " and r.voided = false order by r.createdAt desc, r.id desc");
        query.setParameter("tenant", tenant);
        // Example: pageNo 2 with pageSize 25 starts at row 25, and pageNo 0 is treated as page 1.
        if (pageSize > 0) {
            query.setFirstResult((Math.max(pageNo, 1) - 1) * pageSize);
            query.setMaxResults(pageSize);
        }
        @SuppressWarnings("unchecked")
        List<SalesLedgerRecord> records = query.list();
        return records;
    }

    @Override
    public void removeAllInvoices(Tenant tenant) {
        // Only invoices that are not yet removed are loaded, so an invoice removed earlier keeps
        // its own timestamp.
        Query query = getSession().createQuery("from Invoice i where i.accountStatement.tenant = :tenant"
                + " and i.accountStatement.state = :state and i.removed is null");
        query.setParameter("tenant", tenant);
        query.setParameter("state", AccountStatement.State.PROVISIONAL);
        // One timestamp serves the whole batch, so every invoice removed by this call gets the
        // same removed value.
        Date now = new Date();
        // Loaded and stamped one by one, so statements already in the session see the change.
        for (Object invoice : query.list()) {
            ((Invoice) invoice).setRemoved(now);
        }
    }

    /**
     * Each call returns a new SearchParams, so findByDate can set a row limit on its copy without
     * affecting other callers.
     */
    private SearchParams newestFirst(String alias) {
        SearchParams searchParams = new SearchParams();
        searchParams.setOrderBy(alias + ".billingPeriodStartDate", SearchParams.Order.DESC);
        return searchParams;
    }
}
