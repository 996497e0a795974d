package com.galvedex.persistence.billing;

import com.galvedex.model.Tenant;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.SalesLedgerRecord;
import com.galvedex.persistence.GenericDAO;
import com.galvedex.portal.config.SearchParams;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * The renewal total, the before-date listing and invoice removal look only at PROVISIONAL
 * statements; posted statements are left as they are.
 */
public interface AccountStatementDAO extends GenericDAO<AccountStatement> {

    /**
     * The tenant's statements in the named state that still have an invoice debit with an amount
     * due, newest billing period first.
     */
    List<AccountStatement> findAllAccountStatementHavingDueInvoices(Tenant tenant, String state);

    /**
     * The tenant's statement whose billing period contains the date (both bounds inclusive), or
     * null.
     */
    AccountStatement findByDate(Tenant tenant, Date date);

    /**
     * The statement with the given uuid, or null.
     */
    AccountStatement findByParam(String uuid);

    /**
     * Statements newest billing period first (oldest first when isAscending is true). A null
     * tenant, state or settled leaves that filter out; pages are 1-based, a page with a null
     * pageSize holds one statement, and with neither every row comes back. orderBy names no sort key yet, so the billing period start is the key.
     */
    List<AccountStatement> getAccountStatements(Tenant tenant, AccountStatement.State state, Integer pageNo,
            Integer pageSize, Boolean settled, AccountStatement.OrderBy orderBy, Boolean isAscending);

    /**
     * The tenant's statements in the state whose billing period starts after the date, ordered by
     * billing period start in the given order; pages are 1-based.
     */
    List<AccountStatement> getAccountStatementsAfter(Date date, Tenant tenant, AccountStatement.State state,
            int pageNo, int pageSize, SearchParams.Order order);

    /**
     * Sum of the renewal charges of all provisional statements, each tenant's currency scaled by
     * its conversion factor; zero when there are none.
     */
    BigDecimal getAllRenewalChargesGroupByCurrency();

    /**
     * The count of the rows listPaymentAndCreditsSalesLedgerRecords pages through, so callers can
     * work out the page count: 45 records at 20 per page make 3 pages.
     */
    Long getPaymentAndCreditsSalesLedgerRecordCount(Tenant tenant);

    /**
     * The tenant's provisional statements whose billing period ended before the date, latest
     * period first.
     */
    List<AccountStatement> getProvisionalStatementsBefore(Date date, Tenant tenant);

    /**
     * The ledger record with the given uuid, or null.
     */
    SalesLedgerRecord getSalesLedgerRecord(String uuid);

    /**
     * The tenant's payment and credit records that are not voided, newest first; pages are
     * 1-based and a pageSize of 0 or less returns every row.
     */
    List<SalesLedgerRecord> listPaymentAndCreditsSalesLedgerRecords(Tenant tenant, int pageNo, int pageSize);

    /**
     * Marks as removed every live invoice on the tenant's provisional statements; posted
     * statements keep theirs.
     */
    void removeAllInvoices(Tenant tenant);
}
