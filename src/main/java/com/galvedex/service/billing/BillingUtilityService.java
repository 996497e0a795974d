/*
 * Declares tenant billing operations: crediting an account, which returns a sales ledger record,
 * and paying off due invoices.
 */
package com.galvedex.service.billing;

import com.galvedex.model.Tenant;
import com.galvedex.model.billing.SalesLedgerRecord;

import java.math.BigDecimal;

/**
 * Credits to a tenant account and pays off its due invoices.
 */
public interface BillingUtilityService {

    SalesLedgerRecord creditToAccount(Tenant tenant, BigDecimal creditAmount, SalesLedgerRecord.Type type,
            String memo, Long paymentTransactionId);

    void payOffDueInvoices(Tenant tenant, Long invoiceId);

    void payoffAllDueInvoicesForTenant(Tenant tenant);

    /**
     * Overload that works from a ledger record and an amount rather than from an invoice id.
     */
    void payOffDueInvoices(Tenant tenant, SalesLedgerRecord slr, BigDecimal amount);
}
