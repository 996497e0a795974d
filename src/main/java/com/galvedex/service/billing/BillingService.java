package com.galvedex.service.billing;

import com.galvedex.model.Address;
import com.galvedex.model.CreditCard;
import com.galvedex.model.Invoice;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.SalesLedgerRecord;
import com.galvedex.service.exceptions.CreditCardFraudCheckException;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Tenant-facing billing operations. getSalesLedgerRecord checks read permission on the record's
 * tenant only after loading it, and a null result passes through unchecked. getInvoice checks the
 * tenant before the call and the invoice's user after it. getInvoices silently drops every invoice
 * whose user the caller cannot read, so the returned set may be smaller than what was found. The
 * payment and credit listing and count accept any of three roles.
 */
public interface BillingService {

    /**
     * Lists account statements for a user's current tenant.
     *
     * @param tenant
     * @param state
     * @return List Returns a list of account statements
     */
    List<AccountStatement> getAccountStatements(Tenant tenant, AccountStatement.State state,
            Integer page, Integer pageSize, Boolean includeProvisional, AccountStatement.OrderBy orderBy, Boolean ascending );

    
    /**
     * Retrieves a particular account statement
     * 
     * @return AccountStatement of the given Id
     */
    AccountStatement getAccountStatement(String statementId);

    AccountStatement getAccountStatement(Tenant tenant, Date date);
    
    /**
     * Gets the previous statement for the server (generally used for history), 
     * or creates a new provisional statement for the current time.
     *
     * @param tenant
     *            The tenant whose account statement should be generated.
     * @return AccountStatement Account statement for the tenant.            
     */
    AccountStatement getOrCreateProvisionalAccountStatement(Tenant tenant);
    
    /**
     * Add a payment record to the sales ledger, updates the balance for the tenant.
     *
     * @param tenant
     * @param amount
     * @param type
     * @param method
     * @param userId
     * @return SalesLedgerRecord Sales ledger record
     */
    SalesLedgerRecord addPaymentOrCredit(Tenant tenant, BigDecimal amount, SalesLedgerRecord.Type type, String method,
            Long userId);

    /**
     * Retrieves a Ledger record based on Id.
     *
     * @param id ID for which ledger needs to be retrieved.
     * @return SalesLedgerRecord Sales ledger record
     */

    @PostAuthorize("returnObject == null or hasPermission(returnObject.tenant, 'read')")
    SalesLedgerRecord getSalesLedgerRecord(String id);

    /**
     * Gets the active credit card record for a tenant.
     */
    CreditCard getCreditCard(Tenant tenant);

    /**
     * Provisions a tenant, if necessary, and populates the billing, payment and tax addresses.
     *
     * @param tenant
     * @param address
     * @param card
     */
    void createBillingInfo(Tenant tenant, Address address, CreditCard card);
    
    /**
     * Sends email
     * 
     * @param fromUser
     * @param email
     * @param statement
     * @param locale
     * @param sentEmailList
     */
    public void sendInvoiceEmail(User fromUser, String email, AccountStatement statement,
            Locale locale, List<String> sentEmailList);

    /**
     * Gets the HTML string containing invoice information.
     * 
     * @param invoice
     * @param fromUser
     * @param timeZone
     * @return
     */
    String getInvoiceAsHTMLString(AccountStatement invoice, User fromUser, String timeZone);    

    /**
     * Gets invoice information.
     * 
     * @param invoiceNumber
     * @return Invoice
     */
    @PreAuthorize("hasPermission(#tenant, 'read')")
    @PostAuthorize("returnObject == null or hasPermission(returnObject.user, 'read')")
    Invoice getInvoice( Tenant tenant,String invoiceNumber,String timeZone);

    /**
     * Gets Success/all invoices information.
     *
     * @param invoiceStatus
     * @return Set<Invoice>
     */
    @PreAuthorize("hasPermission(#tenant, 'read')")
    @PostFilter("hasPermission(filterObject.user, 'read')")
    Set<Invoice> getInvoices(Tenant tenant, String invoiceStatus, Map<String, String> optFilters);

    /**
     * Count of account statements for a user's current tenant.
     *
     * @param tenant
     * @param state
     * @return int Count of Account Statements
     */
    int countAccountStatements(Tenant tenant, AccountStatement.State state, Boolean includeProvisional);

    /**
     * Makes a dummy transaction to validate that the supplied credit card can be used to make purchases.
     * This does not create a new credit card record for the tenant, but rather simply validates the details
     * and can be used for exactly the same details.  If the fraud checker returns a successful transaction
     * the credit card is considered valid.
     * @param creditCard
     * @param creditCardToken
     * @param locale
     * @param user
     */
    void creditCardFraudChecker(Tenant tenant, CreditCard creditCard, String creditCardToken, Locale locale, User user)
            throws CreditCardFraudCheckException;

    /**
     * Tenant edits his credit card. The entire credit card revocation process is handled here.
     * @param tenant
     * @param creditCard
     * @param creditCardToken
     * @param locale
     * @param user
     * @throws Exception
     */
    void editCreditCard(Tenant tenant, CreditCard creditCard, String creditCardToken, Locale locale, User user) throws Exception;

    /**
     * list Payment & credit records
     */
    @PreAuthorize("hasAnyRole('ROLE_FINANCE_CRUD', 'ROLE_ACCOUNT_ADMIN', 'ROLE_ACCOUNT_BILLING_ADMIN')")
    List<SalesLedgerRecord> listPaymentAndCredits(Tenant tenant, int page, int pageSize);

    /**
     * Returns the count of payments & credit ledger records
     * 
     * @param tenant
     * @return
     */
    @PreAuthorize("hasAnyRole('ROLE_FINANCE_CRUD', 'ROLE_ACCOUNT_ADMIN', 'ROLE_ACCOUNT_BILLING_ADMIN')")
    Long getPaymentAndCreditsRecordCount(Tenant tenant);

    /**
     * Activate subscription after successful payment
     * 
     * @param sub
     * @return
     */
    boolean activateSubscription(Subscription sub);

    AccountStatement createProvisionalStatement(Tenant tenant);
}
