/*
 * Declares subscription invoicing. Only invoice generation declares BillingServiceException.
 * Cancelling and generating renewal invoices take a provisional AccountStatement and return
 * nothing.
 */
package com.galvedex.internal.service;

import com.galvedex.model.Invoice;
import com.galvedex.model.Subscription;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.service.exceptions.BillingServiceException;

/**
 * Builds and cancels the invoices of subscriptions.
 */
public interface InvoiceService {

    /**
     * Callers must handle the checked BillingServiceException.
     */
    public Invoice generateSubscriptionInvoice(Subscription subscription, AccountStatement accountStatement)
            throws BillingServiceException;

    public void cancelRenewalInvoice(Subscription subscription, AccountStatement provisionalAccountStatement);

    public void generateRenewalInvoices(AccountStatement provisionalAccountStatement);

}
