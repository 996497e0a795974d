package com.galvedex.service.billing;

import com.galvedex.model.Invoice;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.SalesLedgerRecord;
import com.galvedex.service.exceptions.StatementAlreadyPostedException;
import com.galvedex.service.exceptions.StatementAlreadyProvisionedException;
import com.galvedex.service.exceptions.StatementCannotBePostedException;
import com.galvedex.service.exceptions.UserAlreadyInitializedException;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Admin-side billing operations, layered on the tenant-facing BillingService. Access is enforced
 * by the Spring Security annotations. Methods with no annotation here carry no method-level check
 * of their own. These include postInvoice, getCloseOutInvoice, addProvisionalInvoice,
 * getProvisionalStatementsBefore, getTotalRenewalAmount and getTaxableAmount. The user variant of
 * initialize also admits callers holding the 'usermgmt' permission on the user's tenant, so #user
 * and its tenant must be non-null for that expression to be evaluated. Methods inherited from
 * BillingService keep the checks declared there. resetStatement, cancelCredit, cancelPayment and
 * postAccountStatement all require ROLE_FINANCE_CRUD.
 */
public interface BillingAdminService extends BillingService {

    /**
     * Creates a billing account for a tenant. A tenant's account holds and batches all invoicing for a companies
     * subscriptions.
     *
     * @param tenant
     * @throws StatementAlreadyProvisionedException
     */
    @PreAuthorize("hasAnyRole('ROLE_ACCOUNT_CRUD')")
    void initialize(Tenant tenant) throws StatementAlreadyProvisionedException;
    
    /**
     * Creates a billing account for a user. A tenant's account holds and batches all invoicing for a companies
     * subscriptions.
     *
     * @param user
     */
    @PreAuthorize("hasAnyRole('ROLE_ACCOUNT_CRUD') or hasPermission(#user.tenant, 'usermgmt')")
    void initialize(User user) throws UserAlreadyInitializedException;

    /**
     * Finds provisional account statement for the tenant containing subscription and stores those items/resets the total to $0. Only call when reverting to a trial account.
     *
     * @param tenant
     */
    @PreAuthorize("hasRole('ROLE_FINANCE_CRUD')")
    void resetStatement(Tenant tenant);

    /**
     * Adds a line item credit equal and opposite to the original amount. Does not affect the balance of the tenant.
     *
     * @param tenant
     * @param originalPayment
     * @param description
     */
    @PreAuthorize("hasRole('ROLE_FINANCE_CRUD')")
    SalesLedgerRecord cancelCredit(Tenant tenant, SalesLedgerRecord originalPayment, String description);

    /**
     * Posts an invoice to the ledger of a module.
     *
     * @param tenant
     * @param invoice
     * @param statement
     * @param postedDate
     * @param description
     * @return
     */
    SalesLedgerRecord postInvoice(Tenant tenant, Invoice invoice, AccountStatement statement, Date postedDate,
            String description);


    /**
     * Moves provisional statement to the post state (Any provisional invoices to accrued etc). A module supporting
     * subscriptions will calculate next period fees before moving the statement to the post state.
     *
     * @param statement
     *            The statement to post.
     * @return AccountStatement the posted statement
     * @throws StatementCannotBePostedException
     */
    @PreAuthorize("hasRole('ROLE_FINANCE_CRUD')")
    AccountStatement postAccountStatement(AccountStatement statement) throws StatementAlreadyPostedException,
            StatementCannotBePostedException;

    /**
     * Used by a tenant's billing admin to see the current total
     */
    Invoice getCloseOutInvoice(User billingAdminUser);

    /**
     * Recalculates the provisional statement and returns the updated provisional invoice.
     *
     * @param invoice
     * @param provisionalStatement
     * @return An Invoice aggregating any provisional SalesLedger records.
     */
    Invoice addProvisionalInvoice(Invoice invoice, AccountStatement provisionalStatement);

    /**
     * Cancels any payments and restores balances
     *
     * @param tenant
     *            This is the tenant associated with the SalesLedger Record.
     * @return SalesLedgerRecord Returns the SalesLedger Record of the cancelled Payment
     */
    @PreAuthorize("hasRole('ROLE_FINANCE_CRUD')")
    SalesLedgerRecord cancelPayment(Tenant tenant, String description);

    /**
     * Lists provisional statements before a date.
     *
     * @param date
     *            Date before which the statements are listed
     * @param tenant
     *            Tenant owning the statements
     * @return List Returns a list of provisional statement before the specified date
     */
    List<AccountStatement> getProvisionalStatementsBefore(Date date, Tenant tenant);
    
    /**
     * Retrieves the total upcoming renewal amount for all subscriptions
     * @return upcoming renewal amount 
     */
    BigDecimal getTotalRenewalAmount();
    
    /**
     * Get the total taxable amount for the given amount
     * @param amount
     * @return BigDecimal
     */
    BigDecimal getTaxableAmount(BigDecimal amount);
    
    
    /**
     * Checks whether the billing date overlaps with the given system date
     * 
     * @param tenant 
     * @param systemDate
     * @return boolean true if overlap else false
     */
    @PreAuthorize("hasPermission(#tenant, 'read')")
    boolean billingDateOverlapsToday(Tenant tenant,Date systemDate);
    
    
}
