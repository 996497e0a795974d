/*
 * Tries to settle a tenant's single posted account statement, either by a notional entry or by an
 * automatic payment, and keeps the tenant's payment alert counter in step with the result. process
 * filters out two kinds of tenant: those that are not active and have already reached the
 * configured attempt limit, and those with no extra information. It then fetches posted statements
 * and acts only when exactly one comes back. makePayment records the ledger entry, updates the
 * counter and raises an account event when a record was created. Failures inside the tenant checks
 * end as a PaymentJobException, wrapped once by the inner catch and again by the outer one.
 */
package com.galvedex.billing.job.service.impl;

import com.galvedex.billing.job.service.BillingProcess;
import com.galvedex.internal.service.EventService;
import com.galvedex.model.Event;
import com.galvedex.model.Tenant;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.SalesLedgerRecord;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.TenantService;
import com.galvedex.service.billing.BillingService;
import com.galvedex.service.exceptions.JobException;
import com.galvedex.service.exceptions.PaymentJobException;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 
 * This will try and make a payment for the amount to be settled on the
 * tenant's posted account statement
 */
@Service("paymentRunService")
public class PaymentRunService implements BillingProcess {

    private Logger logger = Logger.getLogger(PaymentRunService.class);

    /**
     * These are the comments stored with the ledger record for auto payments and notional payments
     * respectively.
     */
    private final static String MAKING_PAYMENT = "Making Auto Payment";
    private final static String MAKING_NOTIONAL_PAYMENT = "Making Notional payment";

    @Autowired
    private Configuration config;

    @Resource(name = "billingAdminService")
    private BillingService billingService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private EventService eventService;

    @Override
    public void process(String tenantParam) throws JobException {
        // The lookup sits outside both try blocks, so a failure here is not wrapped into
        // PaymentJobException.
        Tenant tenant = tenantService.get(tenantParam);
        try {
            logger.debug("###### Payment Run for tenant " + tenant.getAccountId());
            // && binds tighter than ||, so the test reads (not ACTIVE and counter at or over the
            // limit) or no extra information. Example: with a limit of 3, a SUSPENDED tenant at 3
            // is skipped, an ACTIVE tenant at 5 is still charged, and any tenant without extra
            // information is skipped.
            if (tenant.getState() != Tenant.State.ACTIVE
                    && tenant.getPaymentAlertsCounter() >= config.getIntValue(Configuration.Names.com_pelvaro_cpbm_accountManagement_thresholds_maxPaymentAttempts)
                    || tenant.getTenantExtraInformation() == null) {
                logger.debug("This account is in " + tenant.getState() + " state and " + tenant.getPaymentAlertsCounter() + " trials already happened");
            } else {
                try {
                    List<AccountStatement> accountStatements = billingService.getAccountStatements(tenant, AccountStatement.State.POSTED, 1, 1, false, null, null);

                    // The emptiness check and the size check work together, so that zero
                    // statements and more than one statement both fall to the else branch.
                    if (CollectionUtils.isNotEmpty(accountStatements) && accountStatements.size() == 1) {
                        AccountStatement accountStatement = accountStatements.get(0);
                        BigDecimal dueAmount = accountStatement.getAmountToBeSettled();
                        // Notional billing takes precedence over auto pay and is entered whatever
                        // the due amount is, zero or negative included, while auto pay needs a due
                        // amount above zero.
                        if (tenant.getAccountType().isNotionalBilling()) {
                            logger.debug("notional billing enabled");
                            makePayment(tenant, dueAmount, SalesLedgerRecord.Type.NOTIONAL, MAKING_NOTIONAL_PAYMENT);
                        } else if (tenant.getAccountType().isAutoPayRequired() && dueAmount.compareTo(BigDecimal.ZERO) > 0) {
                            logger.debug("auto pay enabled");
                            makePayment(tenant, dueAmount, SalesLedgerRecord.Type.AUTO, MAKING_PAYMENT);
                        } else {
                            // do nothing in case of manual payment
                            logger.debug("This account neither auto pay nor notional billing enabled or due invoice is zero");
                        }
                    } else {
                        // More than one posted statement is treated as an error, and the exception
                        // thrown here is caught by the catch just below and wrapped again.
                        if (accountStatements.size() > 1) {
                            logger
                                    .error("Skipping this account for payment run. Possible cause: Due to some system error more than one posted accountStatements are found");
                            throw new PaymentJobException(
                                    "Skipping this account for payment run. Possible causes: Due to some system error more than one posted accountStatements are found. Admin intervention required");
                        } else {
                            logger
                                    .debug("Skipping this account for payment run. Possible causes: 1) All the account statements are settled. 2) There are no posted account statements");
                        }
                    }

                } catch (Exception e) {
                    logger.error("Error occurred while charging payments for tenant " + tenant.getAccountId(), e);
                    throw new PaymentJobException("Error occurred during processing Payment for tenant ", e);
                }
            }
        } catch (Exception ex) {
            logger.error("Error occurred during Payment ", ex);
            throw new PaymentJobException("Error occurred during Payment ", ex);
        }
    }

    /**
     * Records the payment or credit, then raises an account event with the tenant name as the
     * message argument. A payment the gateway refused (no record) raises no event and counts on
     * the tenant's payment alerts; one that went through sets that count back to 0.
     */
    private void makePayment(Tenant tenant, BigDecimal dueAmount, SalesLedgerRecord.Type type, String comment) {
        // The same billingService call serves both auto and notional types, and a null return is
        // read as no record made.
        SalesLedgerRecord payment = billingService.addPaymentOrCredit(tenant, dueAmount, type, comment, null);
        // a due amount that left no record was refused by the gateway
        if (payment != null || dueAmount.compareTo(BigDecimal.ZERO) > 0) {
            tenant.setPaymentAlertsCounter(payment == null ? tenant.getPaymentAlertsCounter() + 1 : 0);
            tenantService.update(tenant);
        }
        if (payment == null) {
            return;
        }
        // The event uses the current time and the tenant's name as its only argument, at account
        // scope with informational severity.
        String message = "payment.received";
        String messageArgs = tenant.getName();
        eventService.createEvent(new Date(), tenant, message, messageArgs, Event.Source.PORTAL, Event.Scope.ACCOUNT, Event.Category.ACCOUNT, Event.Severity.INFORMATION, true);
    }
}
