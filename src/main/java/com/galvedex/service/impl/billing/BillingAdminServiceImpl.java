/*
 * Manages tenant billing statements: it creates a tenant's first statement, posts invoices with
 * rounding, discounts and taxes, closes finished billing periods and carries their balance
 * forward, and reverses credits and payments. Several entry points first call
 * getOrCreateProvisionalAccountStatement, which posts provisional statements that ended before
 * yesterday and then defers to the parent class. postInvoice is the shared posting path.
 * Cancellations build a debit-note invoice, add it as provisional and post it, and
 * postAccountStatement reposts leftover renewal invoices through it. Spend accumulates on the
 * statement's daily user and account spend records, and changes are persisted with
 * accountStatementDAO saves. Discount and tax rate adjusters are loaded by the no-argument
 * initialize and used during posting and in getTaxableAmount.
 */
package com.galvedex.service.impl.billing;

import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;
import com.galvedex.component.rate.filter.RateAdjuster;
import com.galvedex.config.BillingPostProcessor;
import com.galvedex.internal.service.CustomizationInitializerService;
import com.galvedex.internal.service.InvoiceService;
import com.galvedex.internal.service.PaymentGatewayService;
import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.model.ChannelRevision;
import com.galvedex.model.Invoice;
import com.galvedex.model.InvoiceItem;
import com.galvedex.model.ProductBundleRevision;
import com.galvedex.model.RateCardCharge;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.DailyAccountSpend;
import com.galvedex.model.billing.DailyUserSpend;
import com.galvedex.model.billing.PaymentTransaction;
import com.galvedex.model.billing.SalesLedgerCreditRecord;
import com.galvedex.model.billing.SalesLedgerDebitRecord;
import com.galvedex.model.billing.SalesLedgerRecord;
import com.galvedex.model.billing.UserSpendSummary;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.ChannelService;
import com.galvedex.service.SequenceService;
import com.galvedex.service.TaxEngine;
import com.galvedex.service.TenantService;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.exceptions.BillingAdminServiceException;
import com.galvedex.service.exceptions.BillingServiceException;
import com.galvedex.service.exceptions.StatementAlreadyPostedException;
import com.galvedex.service.exceptions.StatementAlreadyProvisionedException;
import com.galvedex.service.exceptions.StatementCannotBePostedException;
import com.galvedex.service.exceptions.UserAlreadyInitializedException;
import com.galvedex.usage.model.BillingPeriodDates;
import com.galvedex.utils.BillingActivityWriter;
import com.galvedex.utils.BillingUtils;
import com.galvedex.utils.DateUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Builds on BillingServiceImpl, whose accountStatementDAO, appConfig, dateTimeService,
 * messageSource and rate adjuster lists are used throughout, and also serves as a
 * CustomizationInitializerService so the rate adjusters can be reloaded.
 */
public class BillingAdminServiceImpl extends BillingServiceImpl implements BillingAdminService, CustomizationInitializerService {

    private static Logger logger = Logger.getLogger(BillingAdminServiceImpl.class);

    @Autowired
    private SequenceService sequenceService;

    /**
     * Used only in cancelPayment, to look up the payment gateway connector that performs
     * chargebacks.
     */
    @Autowired
    private ConnectorManagementService connectorManagementService;

    @Autowired
    private InvoiceService invoiceService;

    @Autowired
    private SubscriptionService subscriptionService;

    @Autowired
    private ChannelService channelService;

    /**
     * Supplies the rounding mode used whenever the configured charge, discount or tax rounding
     * mode is empty or not a valid RoundingMode name.
     */
    @Autowired
    BillingPostProcessor billingPostProcessor;

    @Autowired
    private CustomizationResourceService customizationResourceService;

    @Autowired
    private TenantService tenantService;

    /**
     * Creates account statement for tenant.
     *
     * @param tenant
     * @throws StatementAlreadyProvisionedException
     */
    @Override
    @Transactional
    public void initialize(Tenant tenant) throws StatementAlreadyProvisionedException {
        // Check if a statement already exist. This will be retrieved from the database
        //================================================================
        List<AccountStatement> accountStatements = this.getAccountStatements(tenant, null, 1, 1, null, null, null);
        // Fetches at most one statement (page 1, page size 1), so a size of exactly 1 means the
        // tenant already has a statement of some kind.
        if(accountStatements.size() == 1)
        {
           throw new StatementAlreadyProvisionedException("This account " +  tenant.getAccountId() + " had already been initialized.");
        }
        // No account statement was found. Need to creat dates for account statement
        //==========================================================================
        BillingPeriodDates billingPeriod = getBillingPeriod(tenant, null);
        // Create the first account statement for tenant.
        //===============================================
        AccountStatement accountStatement = new AccountStatement(tenant, billingPeriod.getBillingPeriodStartDate(),
                billingPeriod.getBillingPeriodEndDate());
        // The statement's currency comes from the tenant, and round later reads the tenant
        // currency's default fraction digits for every invoice on it.
        accountStatement.setCurrency(tenant.getCurrency());
        accountStatement = accountStatementDAO.save(accountStatement);
        // The adjuster is optional. When present it may change the statement after the first save,
        // so the statement is saved a second time to persist those changes.
        if(getAccountStatementAdjuster() != null) {
        	logger.debug("Entering AccountStatementAdjuster after creation method");
        	getAccountStatementAdjuster().afterCreate(accountStatement);
        	logger.debug("Exiting AccountStatementAdjuster after creation method");
        	accountStatementDAO.save(accountStatement);
        }

    }

    /**
     * A null statement asks for the tenant's first billing period, and a statement asks for the
     * period that follows it. This class only ever passes null.
     */
    private BillingPeriodDates getBillingPeriod(Tenant tenant, AccountStatement accountStatement) {
        return (accountStatement == null) ? BillingUtils.getFirstBillingPeriod(tenant, appConfig) : BillingUtils.getNextBillingPeriodDates(tenant,
                accountStatement, appConfig);

    }

    @Override
    @Transactional
    public SalesLedgerRecord cancelCredit(Tenant tenant, SalesLedgerRecord credit, String memo) {
        // Validation runs only on this public path. cancelPayment calls the helper directly
        // because its input is a payment record, whose type this check would not allow.
        validateCancelCredit(tenant,credit);

        return cancelCreditWithoutCancelValidation(tenant,credit,memo,null);
    }

    /**
     * Reverses a credit by posting a debit note for the same amount to the tenant's current
     * provisional statement. The resulting ledger record is linked to the credit as its
     * cancellation. Any failure is wrapped in a BillingAdminServiceException, which undoes the
     * surrounding transaction's changes.
     */
    private SalesLedgerRecord cancelCreditWithoutCancelValidation(Tenant tenant,
            SalesLedgerRecord credit,String memo,PaymentTransaction paymentTransaction) {

        try {
            Invoice invoice = new Invoice();
            invoice.setAmount(credit.getTransactionAmount());
            invoice.setAmountDue(credit.getTransactionAmount());

            /*
             * TODO: Need to take care of setting tax, discount amount
             */

            invoice.setRawAmount(credit.getTransactionAmount());
            invoice.setSubTotal(credit.getTransactionAmount());
            invoice.setCreatedAt(new Date());
            invoice.setGeneratedOn(Calendar.getInstance());
            // These "now" dates are placeholders that are overwritten with the statement's billing
            // period a few lines below.
            invoice.setServiceStartDate(new Date());
            invoice.setServiceEndDate(new Date());
            invoice.setTenant(tenant);
            invoice.setType(Invoice.Type.DebitNote);
            invoice.setState(Invoice.InvoiceState.Provisional);
            // Fetching the statement may also post older provisional statements of the tenant
            // before this debit note is added.
            AccountStatement statement = getOrCreateProvisionalAccountStatement(tenant);
            invoice.setServiceStartDate(statement.getBillingPeriodStartDate());
            invoice.setServiceEndDate(statement.getBillingPeriodEndDate());
            // The invoice handle is the next value of the sequence whose name is read from
            // configuration, turned into a string.
            invoice.setInvoiceHandle(sequenceService.nextValue(
                    appConfig.getValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_invoiceHandle_sequence))
                    .toString());
            invoice.setUser(tenant.getOwner());
            // When no memo is given, the default depends on the record type. SERVICE_CREDIT
            // becomes "Credit Reversal" and every other type, including payments from
            // cancelPayment, becomes "Payment Reversal".
            if(StringUtils.isEmpty(memo))
            {
                if(credit.getType().equals(SalesLedgerRecord.Type.SERVICE_CREDIT)) {
                    memo = "Credit Reversal";
                } else {
                    memo = "Payment Reversal";
                }
            }
            // The item text uses the owner's locale and ends with the cancelled record's uuid.
            // This makes it possible to trace the reversal back to the original record.
            String message = messageSource.getMessage("ui.label.cancelled.payment", null, tenant.getOwner().getLocale());
            // Both the start and the end date of the item are the invoice's service start date.
            InvoiceItem invoiceItem = new InvoiceItem(invoice, invoice.getAmount(), null, InvoiceItem.ChargeType.DebitNote,
                    invoice.getServiceStartDate(), invoice.getServiceStartDate(), null, null, null, null, null);
            invoiceItem.setDescription(message + " " + credit.getUuid());
            List<InvoiceItem> existingInvoiceItems = invoice.getInvoiceItems();
            existingInvoiceItems.add(invoiceItem);
            invoice.setInvoiceItems(existingInvoiceItems);
            // The invoice has to be attached to the statement as provisional before it is posted.
            // Being a DebitNote, it skips the rounding, discount and tax steps of postInvoice.
            Invoice provisionedInvoice = addProvisionalInvoice(invoice, statement);
            SalesLedgerRecord postedSlr = postInvoice(tenant, provisionedInvoice, statement, invoice.getServiceStartDate(), memo);
            // Linking the posted record to the credit is what later makes cancelPayment refuse a
            // second cancellation of the same record.
            credit.setCancellationReferenceId(postedSlr);
            if(paymentTransaction!=null)
                postedSlr.setPaymentTransaction(paymentTransaction);
            return postedSlr;
        }  catch (Exception e) {
            throw new BillingAdminServiceException(e);
        }
    }

    /**
     * Posts an invoice to account statement.
     */
    @Override
    @Transactional
    public SalesLedgerRecord postInvoice(Tenant tenant, Invoice invoice, AccountStatement accountStatement, Date spendDate, String memo) {
        // The three summary items are only created for invoices other than debit notes.
        InvoiceItem subTotalInvoiceItem = null;
        InvoiceItem totalDiscounts = null;
        InvoiceItem totalTaxes = null;

        // Renewal invoices are repriced to the current price of the subscription's bundle in the
        // tenant's source channel before posting.
        if (Invoice.Type.Renewal.equals(invoice.getType())) {
            ChannelRevision channelRevision = channelService.getCurrentChannelRevision(tenant.getSourceChannel(), true);
            ProductBundleRevision bundleRevision = channelRevision.getProductBundleRevisionsMap().get(
                    invoice.getSubscription().getProductBundle());
            BigDecimal recurringCharge = BigDecimal.ZERO;
            // If several recurring rate card charges are in the tenant's currency, the last one in
            // the list sets the price. If none match, the price stays zero.
            for (RateCardCharge rcc : bundleRevision.getRateCardCharges()) {
                if (rcc.getRateCardComponent().isRecurring() && rcc.getCurrencyValue().equals(tenant.getCurrency())) {
                    recurringCharge = rcc.getPrice();
                }
            }
            List<InvoiceItem> invoiceItems = invoice.getInvoiceItems();
            // Only an invoice with exactly one CHARGE item is repriced. Example: the item is 50,
            // the recurring price is 60 and renewal charges are 200. The statement drops to 150,
            // then rises to 210, and the item and all four invoice amounts become 60.
            if (invoiceItems.size() == 1 && invoiceItems.get(0).getChargeType().equals(InvoiceItem.ChargeType.CHARGE)) {
                if (!recurringCharge.equals(invoiceItems.get(0).getAmount())) {
                    // adjustment needs to be made in this entry
                    accountStatement.setRenewalCharges(accountStatement.getRenewalCharges().subtract(invoiceItems.get(0).getAmount()));
                    invoiceItems.get(0).setAmount(recurringCharge);

                    invoice.setAmount(recurringCharge);
                    invoice.setAmountDue(recurringCharge);
                    invoice.setRawAmount(recurringCharge);
                    invoice.setSubTotal(recurringCharge);

                    accountStatement.setRenewalCharges(accountStatement.getRenewalCharges().add(recurringCharge));
                }
            }

        }

        // Order matters across the next three stages. round(CHARGE) sets rawAmount,
        // round(DISCOUNT) takes the rounded discount total from rawAmount to set subTotal, and
        // round(TAX) adds the rounded tax to subTotal. Every adjuster receives the full item list,
        // which includes the summary items already added.
        if (!Invoice.Type.DebitNote.equals(invoice.getType())) {
            /*
             *  All charge related invoices, when posted, compute discounts and taxes using the configured rate adjusters.
             */

            RoundingMode defaultRoundingMode = billingPostProcessor.getDefaultRoundingMode();
            RoundingMode roundingMode = null;
            // Compute charges
            String mode = appConfig.getValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_roundingMode_charge);
            // An empty or unrecognized configured mode leaves roundingMode null, and the default
            // mode is used instead.
            if ( StringUtils.isNotEmpty(mode))
            {
                roundingMode = getRoundingMode(mode);
            }

            if (roundingMode != null) {
                round(invoice, roundingMode, InvoiceItem.ChargeType.CHARGE);
            } else {
                round(invoice, defaultRoundingMode, InvoiceItem.ChargeType.CHARGE);
            }

            // add to Invoice as InvoiceItem TotalCharge
            subTotalInvoiceItem = new InvoiceItem(invoice, invoice.getAmount(), null, InvoiceItem.ChargeType.TOTAL_CHARGES,
                    invoice.getServiceStartDate(), invoice.getServiceEndDate(), null, null, null, null, null);

            // The TOTAL_CHARGES item carries the amount just rounded. It is added before the
            // discount adjusters run, so they see it in the item list.
            invoice.getInvoiceItems().add(subTotalInvoiceItem);

            // Compute Discounts
            for (RateAdjuster rateAdjuster : getDiscountRateAdjusters()) {
                rateAdjuster.compute(invoice, invoice.getInvoiceItems(), invoice.getServiceStartDate(), invoice.getServiceEndDate(),
                        false);
            }
            // The mode is reset so that the charge rounding mode does not carry over when the
            // discount mode is empty or invalid.
            roundingMode = null;
            // Round discounts
            mode = appConfig.getValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_roundingMode_discount);
            if ( StringUtils.isNotEmpty(mode))
            {
                roundingMode = getRoundingMode(mode);
            }

            if (roundingMode != null) {
                round(invoice, roundingMode, InvoiceItem.ChargeType.DISCOUNT);
            } else {
                round(invoice, defaultRoundingMode, InvoiceItem.ChargeType.DISCOUNT);
            }

            // add to Invoice as InvoiceItem TotalDiscount
            totalDiscounts = new InvoiceItem(invoice, invoice.getDiscountAmount(), null, InvoiceItem.ChargeType.TOTAL_DISCOUNTS,
                    invoice.getServiceStartDate(), invoice.getServiceEndDate(), null, null, null, null, null);

            invoice.getInvoiceItems().add(totalDiscounts);

            // Compute Taxes
            for (RateAdjuster rateAdjuster : getTaxRateAdjusters()) {
                rateAdjuster.compute(invoice, invoice.getInvoiceItems(), invoice.getServiceStartDate(), invoice.getServiceEndDate(),
                        false);
            }
            // Same reset for taxes. Example with HALF_UP and two fraction digits: charges of
            // 100.004 round to 100.00, discounts of 10.005 round to 10.01 (subTotal 89.99), and
            // taxes of 9.00 give an amount of 98.99.
            roundingMode = null;
            mode = appConfig.getValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_roundingMode_tax);
            if ( StringUtils.isNotEmpty(mode))
            {
                roundingMode = getRoundingMode(mode);
            }

            if (roundingMode != null) {
                round(invoice, roundingMode, InvoiceItem.ChargeType.TAX);
            } else {
                round(invoice, defaultRoundingMode, InvoiceItem.ChargeType.TAX);
            }

            // add to Invoice as InvoiceItem TotalTax
            totalTaxes = new InvoiceItem(invoice, invoice.getTaxAmount(), null, InvoiceItem.ChargeType.TOTAL_TAX,
                    invoice.getServiceStartDate(), invoice.getServiceEndDate(), null, null, null, null, null);

            invoice.getInvoiceItems().add(totalTaxes);

        }

        invoice.setState(Invoice.InvoiceState.Posted);

        // The spend date is truncated, so every posting on the same day lands in the same daily
        // spend entry. The final amount and the pre-discount raw amount are tracked separately.
        addToDailySpend(invoice.getUser(), invoice.getAmount(), DateUtils.truncate(spendDate), accountStatement,
                invoice.getRawAmount());

        // add to Invoice as InvoiceItem NetTotalCharges
        invoice.getInvoiceItems().add(
                new InvoiceItem(invoice, invoice.getAmount(), null, InvoiceItem.ChargeType.NET_TOTAL_CHARGES, invoice
                        .getServiceStartDate(), invoice.getServiceEndDate(), null, null, null, null, null));

        // Renewal invoices are handed to the statement's postRenewalInvoice only after they have
        // been priced and marked Posted.
        if (Invoice.Type.Renewal.equals(invoice.getType())) {
            accountStatement.postRenewalInvoice(invoice);
        }

        // The constructor receives the statement. The record is not kept in a local variable, and
        // the method reads the statement's ledger list afterwards.
        new SalesLedgerDebitRecord(accountStatement, invoice, memo);

        // Keep the day's account spend in step with the statement's final charges
        DailyAccountSpend dailyAccountSpend = accountStatement.getAccountSpend(DateUtils.truncate(spendDate));
        // addToDailySpend has already made sure a daily account spend exists for this truncated
        // date, so this lookup finds an entry.
        dailyAccountSpend.setFinalCharges(accountStatement.getFinalCharges());
        accountStatement = accountStatementDAO.save(accountStatement);

        // A zero or negative balance after posting means the account is in credit, so the tenant's
        // due invoices are paid off from it.
        if (accountStatement.getFinalCharges().compareTo(BigDecimal.ZERO) <= 0) {
            // now that we've posted a credit note, lets try and cleanup due invoices
            billingUtilityService.payoffAllDueInvoicesForTenant(tenant);
        }
        // Returns the last entry of the statement's ledger list after the save.
        // cancelCreditWithoutCancelValidation uses it as the record of this posting.
        return accountStatement.getSalesLedgerRecords().get(accountStatement.getSalesLedgerRecords().size() - 1);
    }

    @Override
    @Transactional
    public AccountStatement postAccountStatement(AccountStatement postingStatement) throws StatementAlreadyPostedException,
            StatementCannotBePostedException {
        if (postingStatement.getState() == AccountStatement.State.POSTED) {
            throw new StatementAlreadyPostedException("This Account Statement " + postingStatement.getUuid() + " of Tenant "
                    + postingStatement.getTenant().getId() + " had already been posted at " + postingStatement.getPostedAt());
        }
        // The period check uses strict before/after comparisons. A current date exactly on the
        // start or end date does not count as inside the period.
        Date currentDate = dateTimeService.getCurrentDate();

        if (currentDate.before(postingStatement.getBillingPeriodEndDate())
                && currentDate.after(postingStatement.getBillingPeriodStartDate())) {
            throw new StatementCannotBePostedException("This Account Statement " + postingStatement.getUuid() + " of Tenant "
                    + postingStatement.getTenant().getId() + " can not be posted as Billing period has not been completed.");
        }
        // Renewal invoices still on the statement are posted with the period end date as their
        // spend date. A copy of the set is iterated, because postInvoice hands each renewal
        // invoice back to the statement while the loop runs.
        Set<Invoice> renewalInvoices = postingStatement.getRenewalInvoices();
        if (renewalInvoices != null && renewalInvoices.size() > 0) {
            Set<Invoice> oldInvoices = new HashSet<Invoice>();
            for (Invoice invoice : renewalInvoices) {
                oldInvoices.add(invoice);
            }
            for (Invoice invoice : oldInvoices) {
                logger.debug("Posting missed renewal invoice : " + invoice.getId());
                postInvoice(postingStatement.getTenant(), invoice, postingStatement, postingStatement.getBillingPeriodEndDate(),
                        "Posting as part of post account statement");
            }
        }
        if(getAccountStatementAdjuster() != null) {
            logger.debug("Entering AccountStatementAdjuster before post method");
            getAccountStatementAdjuster().beforePost(postingStatement);
            logger.debug("Exiting AccountStatementAdjuster before post method");
        }

        // The latest ledger record is read before posting. It becomes the balance-forward link on
        // the next provisional statement.
        SalesLedgerRecord latestSalesLedgerRecord = getLatestSalesLegerRecord(postingStatement);
        postingStatement.setState(AccountStatement.State.POSTED);
        postingStatement.setPostedAt(currentDate);

        BigDecimal finalAmount = postingStatement.getFinalCharges();
        // Only a positive balance needs settling. Example: final charges of 45.00 give
        // amountToBeSettled 45.00 and settled false. Final charges of -10.00 give
        // amountToBeSettled 0 and settled true.
        boolean isNeedToBeSettled = finalAmount.compareTo(new BigDecimal(0))>0;
        postingStatement.setAmountToBeSettled(isNeedToBeSettled ? finalAmount : new BigDecimal(0));
        postingStatement.setSettled(!isNeedToBeSettled);

        postingStatement = accountStatementDAO.save(postingStatement);

        // Carry the posted balance forward into the next provisional statement, if there is one
        List<AccountStatement> provisionalAccountStatement = accountStatementDAO.getAccountStatementsAfter(
                postingStatement.getBillingPeriodEndDate(), postingStatement.getTenant(), AccountStatement.State.PROVISIONAL, 1, 1,
                SearchParams.Order.ASC);
        // Only the earliest provisional statement after this period's end date is fetched. Its
        // charge totals are reset and its final charges start from the posted balance.
        if (provisionalAccountStatement != null && provisionalAccountStatement.size() == 1) {
          provisionalAccountStatement.get(0).setBalanceForwardAmount(postingStatement.getFinalCharges());
          provisionalAccountStatement.get(0).setBalanceForward(latestSalesLedgerRecord);

          provisionalAccountStatement.get(0).setFinalCharges(postingStatement.getFinalCharges());

          provisionalAccountStatement.get(0).setSubscriptionCharges(BigDecimal.ZERO);
          provisionalAccountStatement.get(0).setCredits(BigDecimal.ZERO);
          provisionalAccountStatement.get(0).setUtilityCharges(BigDecimal.ZERO);
          provisionalAccountStatement.get(0).setDiscounts(BigDecimal.ZERO);
          provisionalAccountStatement.get(0).setTaxes(BigDecimal.ZERO);
          List<SalesLedgerRecord> salesLedgerRecords = provisionalAccountStatement.get(0).getSalesLedgerRecords();
          if (salesLedgerRecords != null && salesLedgerRecords.size() > 0) {
              // The loops walk a snapshot of the ledger records. Any records the new constructors
              // attach to the statement are therefore not revisited.
              List<SalesLedgerRecord> oldSalesLedgerRecords = new ArrayList<SalesLedgerRecord>();
              oldSalesLedgerRecords.addAll(salesLedgerRecords);
              for (SalesLedgerRecord currentSalesLedgerRecord : oldSalesLedgerRecords) {
                  currentSalesLedgerRecord.setVoided(true);
              }
              // Each voided record is replayed as a fresh record with the same statement, invoice
              // or amount, type, memo and transaction. Every record that is not a debit record is
              // cast to a credit record.
              for (SalesLedgerRecord currentSalesLedgerRecord : oldSalesLedgerRecords) {
                  if (currentSalesLedgerRecord instanceof SalesLedgerDebitRecord) {
                      SalesLedgerDebitRecord debitRecord = (SalesLedgerDebitRecord) currentSalesLedgerRecord;
                      new SalesLedgerDebitRecord(debitRecord.getAccountStatement(), debitRecord.getInvoice(), debitRecord.getMemo());
                  } else {
                      SalesLedgerCreditRecord creditRecord = (SalesLedgerCreditRecord) currentSalesLedgerRecord;
                      new SalesLedgerCreditRecord(creditRecord.getTransactionAmount(), creditRecord.getAccountStatement(),
                              creditRecord.getType(), creditRecord.getMemo(), creditRecord.getPaymentTransaction());
                  }
              }
          }
          accountStatementDAO.save(provisionalAccountStatement.get(0));
        }

        return postingStatement;
    }

    /**
     * Falls back to the statement's balance-forward record when the statement has no ledger
     * records of its own. This result can be null.
     */
    private SalesLedgerRecord getLatestSalesLegerRecord(AccountStatement accountStatement) {
        SalesLedgerRecord latestSalesLedgerRecord = null;
        if (accountStatement.getSalesLedgerRecords() != null && accountStatement.getSalesLedgerRecords().size() > 0) {
            latestSalesLedgerRecord = accountStatement.getSalesLedgerRecords().get(accountStatement.getSalesLedgerRecords().size() - 1);
        }
        return (latestSalesLedgerRecord == null) ? accountStatement.getBalanceForward() : latestSalesLedgerRecord;
    }

    @Override
    @Transactional
    public Invoice getCloseOutInvoice(User user) {
        Invoice closeOutInvoice = null;
        // Getting the provisional statement may post the tenant's older provisional statements
        // first. Only invoices on the current statement are searched.
        AccountStatement accountStatement = getOrCreateProvisionalAccountStatement(user.getTenant());

        Set<Invoice> invoices = accountStatement.getInvoices(user);
        for (Invoice invoice : invoices) {
            // Returns the user's first CloseOut invoice that has not been removed, or null if
            // there is none.
            if (invoice != null && invoice.getType().equals(Invoice.Type.CloseOut) && invoice.getRemoved() == null) {
                closeOutInvoice = invoice;
                break;
            }
        }
        return closeOutInvoice;
    }

    @Override
    @Transactional
    public Invoice addProvisionalInvoice(Invoice invoice, AccountStatement accountStatement) {
        // Sets the invoice's back-reference to the statement as well as adding it to the
        // statement's invoices, then saves the statement. The invoice is returned still unposted.
        invoice.setState(Invoice.InvoiceState.Provisional);
        invoice.setAccountStatement(accountStatement);
        accountStatement.addInvoice(invoice);
        accountStatementDAO.save(accountStatement);
        return invoice;
    }

    @Override
    @Transactional
    public SalesLedgerRecord cancelPayment(Tenant tenant, String slrUuid) {
        // The payment is refused if it was already cancelled, has no payment transaction, or its
        // transaction is not COMPLETED. The chargeback goes through the payment gateway connector
        // for the full transaction amount.
        checkTenatState(tenant);
        try {
            SalesLedgerRecord slr = getSalesLedgerRecord(slrUuid);
            if (slr.getCancellationReferenceId() != null)
                throw new BillingAdminServiceException(
                        " This payment has already been cancelled by transaction id:"
                                + slr.getCancellationReferenceId().getPaymentTransaction().getTransactionId());
            PaymentTransaction transaction = slr.getPaymentTransaction();
            if (transaction == null)
                throw new BillingAdminServiceException(" No Payment Transaction tied to this SLR");
            if (transaction.getState() != PaymentTransaction.State.COMPLETED)
                throw new BillingAdminServiceException("Cannot initiate chargeback paymentTransaction of slruuid" + slrUuid
                        + " is not in completed state");
            BigDecimal transactionAmount = transaction.getAmount();
            PaymentGatewayService paymentGatewayService = (PaymentGatewayService) connectorManagementService
                    .getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY);
            PaymentTransaction paymentTransaction = paymentGatewayService.chargeback(tenant, transaction.getId().toString(),
                    transactionAmount);
            // A chargeback that does not complete stops the cancellation before any debit note is
            // created.
            if (paymentTransaction.getState() != PaymentTransaction.State.COMPLETED) {
                logger.info("error occured while canceling payment for slr id" + slrUuid);
                throw new BillingServiceException(
                        "Charge back failed.  Possibly this payment is being settled.  Please try again later.");
            }
            // The completed chargeback transaction is attached to the debit record that reverses
            // the payment.
            return cancelCreditWithoutCancelValidation(tenant, slr, null, paymentTransaction);
        } catch (Exception ex) {
            logger.info("error occured while canceling payment for slr id" + slrUuid);
            throw new BillingServiceException("Cancel Payment failed.  Possibly this payment is being settled.  Please try again later.", ex);
        }

    }

    /**
     * Adds the spend to the user's and the account's daily spends of the statement.
     * @param user
     * @param todaysSpend
     * @param spendDate
     * @param provisionalAccountStatement
     * @param rawSpendToday
     */
    private void addToDailySpend(User user, BigDecimal todaysSpend, Date spendDate,
            AccountStatement provisionalAccountStatement, BigDecimal rawSpendToday) {

        // The user must already have a spend summary on this statement, as created by
        // initialize(User). When a day has no user spend yet, a new DailyUserSpend is built from
        // the day's amounts.
        UserSpendSummary userSpendSummary = provisionalAccountStatement.getSpendSummaryByUser(user);
        DailyUserSpend dailyUserSpend = userSpendSummary.getUserSpend(spendDate);
        if (dailyUserSpend == null) {
            dailyUserSpend = new DailyUserSpend(userSpendSummary, spendDate, todaysSpend, rawSpendToday);
        } else {
            // An existing day entry accumulates into its day and month totals and into the
            // summary's month totals. Example: a spendToday of 5 plus 3 becomes 8.
            dailyUserSpend.setRawSpendToday(dailyUserSpend.getRawSpendToday().add(rawSpendToday));
            dailyUserSpend.setSpendToday(dailyUserSpend.getSpendToday().add(todaysSpend));
            dailyUserSpend.setSpendToMonth(dailyUserSpend.getSpendToMonth().add(todaysSpend));
            dailyUserSpend.setRawSpendToMonth(dailyUserSpend.getRawSpendToMonth().add(rawSpendToday));
            userSpendSummary.setSpendToMonth(userSpendSummary.getSpendToMonth().add(todaysSpend));
            userSpendSummary.setRawSpendToMonth(userSpendSummary.getRawSpendToMonth().add(rawSpendToday));
        }

        dailyUserSpend.setUpdatedAt(spendDate);

        // Now update account's daily spends
        DailyAccountSpend dailyAccountSpend = provisionalAccountStatement.getAccountSpend(spendDate);
        // A missing daily account spend is created first, and then its four totals are increased
        // the same way for both the new and the existing case.
        if (dailyAccountSpend == null) {
            dailyAccountSpend = new DailyAccountSpend(provisionalAccountStatement, spendDate);
        }

        dailyAccountSpend.setRawSpendToday(dailyAccountSpend.getRawSpendToday().add(rawSpendToday));
        dailyAccountSpend.setSpendToday(dailyAccountSpend.getSpendToday().add(todaysSpend));
        dailyAccountSpend.setSpendToMonth(dailyAccountSpend.getSpendToMonth().add(todaysSpend));
        dailyAccountSpend.setRawSpendToMonth(dailyAccountSpend.getRawSpendToMonth().add(rawSpendToday));

        dailyAccountSpend.setUpdatedAt(spendDate);
        accountStatementDAO.save(provisionalAccountStatement);
    }

    /**
     * Rejects null input, tenants in state NEW or TERMINATED, and any record type other than
     * SERVICE_CREDIT, ADJUSTMENT or RECORD.
     */
    private void validateCancelCredit(Tenant tenant, SalesLedgerRecord credit) {
        if (tenant == null || credit == null)
            throw new BillingAdminServiceException("One or more input parameters is null");
        if (tenant.getState() == Tenant.State.NEW || tenant.getState() == Tenant.State.TERMINATED)
            throw new BillingServiceException("This operation is not allowed for tenants with this state");
        if (credit.getType() == SalesLedgerRecord.Type.SERVICE_CREDIT || credit.getType() == SalesLedgerRecord.Type.ADJUSTMENT
                || credit.getType() == SalesLedgerRecord.Type.RECORD) {
            return;
        }
        throw new BillingAdminServiceException("This operation is not allowed for given sales record type");
    }

    /**
     * Creates and saves user spend summary
     */
    @Override
    @Transactional
    public void initialize(User user) {
        // A user can be initialized only once per provisional statement. A second call raises
        // UserAlreadyInitializedException, which resetStatement catches and ignores.
        AccountStatement statement = getOrCreateProvisionalAccountStatement(user.getTenant());
        if (statement.getSpendSummaryByUser(user) != null) {
            throw new UserAlreadyInitializedException("User Spend Summary for the user:" + user.getUsername()
                    + " is already initialized");
        }
        try {
            // The summary is attached through its constructor, which receives the statement.
            // Saving the statement persists the summary.
            new UserSpendSummary(statement, user);
            accountStatementDAO.save(statement);
        } catch (Exception ex) {
            throw new BillingAdminServiceException("Failed to initialize user:" + user.getUsername(), ex);
        }
    }


    /**
     * Resets an account statement of a tenant.
     */
    @Override
    @Transactional
    public void resetStatement(Tenant tenant) {
        logger.debug("Entering resetStatement(Tenant tenant:" + tenant.getAccountId() + ")");
        // The provisional statement is fetched before the tenant's invoices are removed, so any
        // overdue statements are posted before the reset.
        AccountStatement currentStatement = getOrCreateProvisionalAccountStatement(tenant);
        accountStatementDAO.removeAllInvoices(tenant);
        List<User> users = tenant.getUsers();
        for (User user : users) {
            try {
                initialize(user);
            } catch (UserAlreadyInitializedException uaie) {
                logger.debug("User:" + user.getUsername() + " is already initialized");
            }
        }
        // Resets the renewal, subscription, utility, discount and tax totals. Credits and final
        // charges are left as they are.
        currentStatement.setRenewalCharges(BigDecimal.ZERO);
        currentStatement.setSubscriptionCharges(BigDecimal.ZERO);
        currentStatement.setUtilityCharges(BigDecimal.ZERO);
        currentStatement.setDiscounts(BigDecimal.ZERO);
        currentStatement.setTaxes(BigDecimal.ZERO);
        accountStatementDAO.save(currentStatement);

        // Pages through active subscriptions 20 at a time and re-activates each one. The loop
        // stops on a short page. Example: 45 subscriptions give pages of 20, 20 and 5. Exactly 40
        // give a third, empty page that ends the loop.
        int page = 1;
        int perPage = 20;
        List<Subscription> subscriptions = null;
        do {
            subscriptions = subscriptionService.findAllSubscriptionsByState(tenant, null, null, null, page, perPage, Subscription.State.ACTIVE);
            for(Subscription subscription : subscriptions) {
                subscriptionService.activateSubscription(subscription);
            }
            page = page + 1;
        } while (subscriptions != null && subscriptions.size() == perPage);
        logger.debug("Leaving resetStatement(Tenant tenant:" + tenant.getAccountId() + ")");
    }

    @Override
    public List<AccountStatement> getProvisionalStatementsBefore(Date billingPeriodEndDate, Tenant tenant) {
        return accountStatementDAO.getProvisionalStatementsBefore(billingPeriodEndDate, tenant);
    }

    @Override
    @Transactional(readOnly = true)
    public BigDecimal getTotalRenewalAmount() {
        return accountStatementDAO.getAllRenewalChargesGroupByCurrency();
    }

    /**
     * The configured name is matched case-insensitively, for example "half_up" becomes HALF_UP. An
     * unknown name returns null so that callers fall back to the default mode.
     */
    private RoundingMode getRoundingMode(String roundingModeString) {
        try {
            return RoundingMode.valueOf(roundingModeString.toUpperCase());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sums the invoice items of the given charge type, rounds the total based on the roundingMode
     * and updates the invoice amounts.
     *
     * @param invoice
     * @param roundingMode
     * @param chargeType
     */
    public void round(Invoice invoice, RoundingMode roundingMode, InvoiceItem.ChargeType chargeType) {
        BigDecimal totalAdjustedAmount = BigDecimal.ZERO;
        // Uses the currency's default fraction digits as the scale, for example 2 for a currency
        // that has cents.
        int precision = Currency.getInstance(invoice.getTenant().getCurrency().getCurrencyCode()).getDefaultFractionDigits();
        if (invoice != null) {
            BillingActivityWriter.writeln("precision: " + precision);
            BillingActivityWriter.writeln("roundingMode: " + roundingMode);
            // Matching items are summed with their amounts unchanged. Only the total is rounded.
            for (InvoiceItem item : invoice.getInvoiceItems()) {
                // invoice item, based on its charge type is matched with rateadjustable
                if (chargeType != null && chargeType.equals(item.getChargeType())) {
                    BigDecimal adjustedAmount = item.getAmount();
                    BillingActivityWriter.writeln("\n Apply to ChargeType" + " pc@  amount " + item.getAmount() + "\n");
                    item.setAmount(adjustedAmount);
                    totalAdjustedAmount = totalAdjustedAmount.add(adjustedAmount);
                }
            }
            BillingActivityWriter.writeln("\n Apply to ChargeType" + " pc@  amount " + totalAdjustedAmount + "\n");
            totalAdjustedAmount = totalAdjustedAmount.setScale(precision, roundingMode);
        }

        // CHARGE sets all four invoice amounts to the rounded total. DISCOUNT takes the total from
        // rawAmount, and TAX adds the total to subTotal, so these calls depend on the earlier
        // stages having run.
        if (chargeType.equals(InvoiceItem.ChargeType.CHARGE)) {
            invoice.setAmount(totalAdjustedAmount);
            invoice.setAmountDue(totalAdjustedAmount);
            invoice.setSubTotal(totalAdjustedAmount);
            invoice.setRawAmount(totalAdjustedAmount);
        } else if (chargeType.equals(InvoiceItem.ChargeType.DISCOUNT)) {
            invoice.setDiscountAmount(totalAdjustedAmount);
            invoice.setSubTotal(invoice.getRawAmount().subtract(totalAdjustedAmount));
            invoice.setAmount(invoice.getRawAmount().subtract(totalAdjustedAmount));
            invoice.setAmountDue(invoice.getRawAmount().subtract(totalAdjustedAmount));
        } else if (chargeType.equals(InvoiceItem.ChargeType.TAX)) {
            invoice.setTaxAmount(totalAdjustedAmount);
            invoice.setAmount(invoice.getSubTotal().add(totalAdjustedAmount));
            invoice.setAmountDue(invoice.getSubTotal().add(totalAdjustedAmount));
        }
    }

    /**
     * Returns the total tax that the tax adjusters compute for the amount, rather than a taxable
     * base. A negative amount yields zero. Every tax adjuster must also be a TaxEngine, or the
     * cast fails.
     */
    @Override
    public BigDecimal getTaxableAmount(BigDecimal amount) {

        BigDecimal totalTax = BigDecimal.ZERO;
        if (amount.compareTo(BigDecimal.ZERO) == -1)
            return totalTax;

        for (RateAdjuster rateAdjuster : getTaxRateAdjusters()) {
            TaxEngine taxEngine = (TaxEngine) rateAdjuster;
            totalTax = totalTax.add(taxEngine.compute(amount));
        }
        return totalTax;
    }

    @Override
    public void initialize() {
        logger.debug("initializing rate-adjusters starts");
        // Each adjuster list is replaced only when the customization service returns a non-null
        // list. Otherwise the current list is kept.
        if (customizationResourceService.getDiscountRateAdjusters() != null) {
            setDiscountRateAdjusters(customizationResourceService.getDiscountRateAdjusters());
        }
        if (customizationResourceService.getTaxRateAdjusters() != null) {
            setTaxRateAdjusters(customizationResourceService.getTaxRateAdjusters());
        }
        logger.debug("initializing rate-adjusters ends");
    }

    @Override
    @Transactional(isolation = Isolation.SERIALIZABLE)
    public AccountStatement getOrCreateProvisionalAccountStatement(Tenant tenant) {
        // The system tenant has no statements, so null is returned for it.
        if (tenant.equals(tenantService.getSystemTenant()))
            return null;
        // Any provisional statement ending before yesterday is posted, starting with the last
        // entry in the list and working back to the first. This way callers always receive the
        // current period's statement from the parent class.
        Date previousDate = DateUtils.minusOneDay(dateTimeService.getCurrentDate());
        List<AccountStatement> accountStatements = accountStatementDAO.getProvisionalStatementsBefore(previousDate, tenant);
        // Post the provisional statements that ended before yesterday, starting from the last one in the list
        if (accountStatements != null && accountStatements.size() > 0) {

            for(int i = accountStatements.size() - 1; i >=0; i--) {
                logger.debug("Posting account statement : " + accountStatements.get(i).getId());
                postAccountStatement(accountStatements.get(i));
            }

        }
        return super.getOrCreateProvisionalAccountStatement(tenant);
    }

    @Override
    @Transactional
    public boolean billingDateOverlapsToday(Tenant tenant,Date lastCollectionRunTime) {

        // The tenant is reloaded by uuid so that the statement lookup uses the stored entity.
        tenant = tenantService.get(tenant.getUuid());
        AccountStatement currentStatement = getOrCreateProvisionalAccountStatement(tenant);
        // Returns false when the current period starts today. Otherwise returns true when the
        // period start is later than one day before the last collection run. Example: with a run
        // on the 10th, a period starting on the 10th returns true and one starting on the 9th
        // returns false.
        if (DateUtils.isSameDay(currentStatement.getBillingPeriodStartDate(), dateTimeService.getCurrentDate()))
            return false;
        return currentStatement.getBillingPeriodStartDate().after(DateUtils.minusOneDay(lastCollectionRunTime));

    }


}
