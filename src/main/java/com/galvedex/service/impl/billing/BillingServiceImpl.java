/*
 * Runs billing for a tenant: it takes payments and credits, keeps the provisional account
 * statement for the current billing period, manages credit card and billing-address data through
 * the payment gateway connector, and renders and emails invoices. addPaymentOrCredit is the main
 * flow. It first makes sure a provisional statement exists, then decides in turn whether to charge
 * the gateway, whether to post a sales ledger record and whether to pay off due invoices. The
 * payment gateway and fraud-control services are fetched from the connector registry on each call
 * rather than held in fields. The adjuster fields are shared state that initialize may replace
 * from customization, and createProvisionalStatement calls the statement adjuster after each save.
 */
package com.galvedex.service.impl.billing;

import com.pelvaro.cpbm.core.workflow.service.TaskService;
import com.pelvaro.cpbm.filters.AccountStatementAdjuster;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;
import com.galvedex.component.rate.filter.RateAdjuster;
import com.galvedex.event.CreditCardFraudCheckEvent;
import com.galvedex.event.InvoiceEmail;
import com.galvedex.event.PortalEvent;
import com.galvedex.internal.service.ActorService;
import com.galvedex.internal.service.CreditCardFraudControlService;
import com.galvedex.internal.service.CustomFieldService;
import com.galvedex.internal.service.CustomizationInitializerService;
import com.galvedex.internal.service.EmailService;
import com.galvedex.internal.service.EventService;
import com.galvedex.internal.service.InvoiceService;
import com.galvedex.internal.service.PaymentGatewayService;
import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.model.Address;
import com.galvedex.model.CreditCard;
import com.galvedex.model.DepositRecord;
import com.galvedex.model.Event;
import com.galvedex.model.FraudCheckInfo;
import com.galvedex.model.Invoice;
import com.galvedex.model.PaymentMode;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.PaymentTransaction;
import com.galvedex.model.billing.SalesLedgerRecord;
import com.galvedex.model.billing.UserSpendSummary;
import com.galvedex.persistence.billing.AccountStatementDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.DateTimeService;
import com.galvedex.service.EmailTemplateService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.galvedex.service.billing.BillingService;
import com.galvedex.service.billing.BillingUtilityService;
import com.galvedex.service.exceptions.BillingAdminServiceException;
import com.galvedex.service.exceptions.BillingServiceException;
import com.galvedex.service.exceptions.CreditCardFraudCheckException;
import com.galvedex.usage.model.BillingPeriodDates;
import com.galvedex.utils.BillingUtils;
import com.galvedex.utils.pdf.PdfGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import net.sf.json.JSONObject;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.tools.generic.DateTool;
import org.apache.velocity.tools.generic.NumberTool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * BillingService implementation
 */
@Service("billingService")
public class BillingServiceImpl implements BillingService, CustomizationInitializerService {

    protected final String SEPARATOR = " ";
    /**
     * Holds account statements and sales ledger records; statement creation, lookup, counting and
     * payment listing all go through it.
     */
    @Autowired
    protected AccountStatementDAO accountStatementDAO;

    /**
     * Registry that returns the payment gateway and fraud-control connector instances; every
     * method looks the instance up again rather than caching it.
     */
    @Autowired
    private ConnectorManagementService connectorManagementService;

    @Autowired
    private InvoiceService invoiceService;

    /**
     * Supplies the capture-or-authorize switch, the default locale, the fraud thresholds and the
     * billing period settings passed to BillingUtils.
     */
    @Autowired
    protected Configuration appConfig;

    @Autowired
    private TenantService tenantService;

    @Autowired
    protected BillingUtilityService billingUtilityService;

    @Autowired
    protected EmailTemplateService emailTemplateService;

    @Autowired
    protected PdfGenerator pdfGenerator;

    @Autowired
    protected EventService eventService;

    @Autowired
    protected CustomizationResourceService customizationResourceService;

    @Autowired
    protected UserService userService;

    @Autowired
    protected SubscriptionService subscriptionService;

    /**
     * Used only to publish PortalEvents, for invoice emails and for fraud-check notices.
     */
    @Autowired
    protected ApplicationContext context;

    @Autowired
    protected ActorService actorService;

    @Autowired
    private TaskService taskService;

    @Autowired
    private CustomFieldService customFieldService;

    /**
     * Resolves the date patterns, the email subject and the fraud error text, each for a given
     * locale.
     */
    @Resource(name = "messageSource")
    protected MessageSource messageSource;

    private static Logger logger = Logger.getLogger(BillingServiceImpl.class);

    /** error messages */
    protected static final String INVALID_INPUT_PARAMETER_NULL = "One or more input parameters is null";
    /**
     * Thrown by checkTenatState for tenants in the NEW or TERMINATED state.
     */
    protected static final String INVALID_TENANT_STATE = "This operation is not allowed for tenants with this state";
    protected static final String INVALID_LEDGER_RECORD_TYPE = "This operation is not allowed for given sales record type";
    /**
     * Thrown by validate when the amount is negative.
     */
    protected static final String INVALID_CREDIT_AMOUNT = "Credit Amount should be greater then 0";
    /**
     * The separators used by removeExtraCharactersFromCC; replaceAll reads them as regular
     * expressions, and hyphen and space match themselves literally there.
     */
    private static final String HYPHEN = "-";
    private static final String SPACE = " ";
    private static final String BLANK = "";

    /**
     * Source of the current date for every check of whether a billing period covers today.
     */
    @Autowired
    protected DateTimeService dateTimeService;

    /* rate adjusters */
    private List<RateAdjuster> discountRateAdjusters = new LinkedList<RateAdjuster>();
    /**
     * Starts as an empty list and is replaced in initialize only when customization supplies a
     * non-null list.
     */
    private List<RateAdjuster> taxRateAdjusters = new LinkedList<RateAdjuster>();
    /**
     * Stays null until initialize or the setter assigns it; createProvisionalStatement skips the
     * after-create hook while it is null.
     */
    private AccountStatementAdjuster accountStatementAdjuster = null;

    /**
     * Gets the statementAdjuster
     * 
     * @return accountStatementAdjuster
     */
    public AccountStatementAdjuster getAccountStatementAdjuster() {
        // Returns the hook that createProvisionalStatement calls after saving a new statement; may
        // be null.
        return accountStatementAdjuster;
    }

    /**
     * Sets the accountStatementAdjuster
     * 
     * @param accountStatementAdjuster
     */
    public void setAccountStatementAdjuster(AccountStatementAdjuster accountStatementAdjuster) {
        this.accountStatementAdjuster = accountStatementAdjuster;
    }

    /**
     * Gets the rateAdjusters
     * 
     * @return discountRateAdjusters
     */
    public List<RateAdjuster> getDiscountRateAdjusters() {
        // Returns the live list, so changes made by the caller affect this service.
        return discountRateAdjusters;
    }

    /**
     * Sets the rateAdjusters
     * 
     * @param discountRateAdjusters
     */
    public void setDiscountRateAdjusters(List<RateAdjuster> discountRateAdjusters) {
        // Stores the given list reference; initialize uses this to install the customized discount
        // adjusters.
        this.discountRateAdjusters = discountRateAdjusters;
    }

    /**
     * Gets the taxRateAdjusters
     * 
     * @return taxRateAdjusters
     */
    public List<RateAdjuster> getTaxRateAdjusters() {
        return taxRateAdjusters;
    }

    /**
     * Sets the taxRateAdjusters
     * 
     * @param taxRateAdjusters
     */
    public void setTaxRateAdjusters(List<RateAdjuster> taxRateAdjusters) {
        this.taxRateAdjusters = taxRateAdjusters;
    }

    
    /**
     * Validates the amount, performs the payment with the payment gateway where required and, if the payment is
     * successful or not needed, creates a sales ledger record and pays off due invoices.
     * 
     * @param tenant
     * @param amount
     * @param type
     * @param comment
     * @param invoiceId
     * @return the created sales ledger record, or null if none was created
     */
    @Override
    @Transactional
    public SalesLedgerRecord addPaymentOrCredit(Tenant tenant, BigDecimal amount, SalesLedgerRecord.Type type,
            String comment, Long invoiceId) {
        // Stays null when the amount is zero or negative, when no ledger record is required, or
        // when the gateway payment did not complete.
        SalesLedgerRecord slr = null;
        // Any amount that is not strictly positive skips the whole flow and returns null without
        // touching the statement or the gateway.
        if (amount.compareTo(BigDecimal.ZERO) > 0) {
            AccountStatement accountStatement = null;
            BigDecimal currentBalanceOfAccount = BigDecimal.ZERO;
            /*
             * During the signup getAccountStatements must be null hence creating account statement if not
             * exist for tenant
             */

            accountStatement = getOrCreateProvisionalAccountStatement(tenant);

            // Throws if the statement is null for a tenant whose account type needs no deposit, or
            // if the amount is negative.
            validate(tenant, accountStatement, amount);
            // The statement's final charges are the outstanding balance, which decides whether an
            // AUTO payment must go through the gateway.
            currentBalanceOfAccount = accountStatement.getFinalCharges();
            PaymentTransaction paymentTransaction=null;
            // Worked example: MANUAL with amount 50 always goes to the gateway. AUTO for a non-NEW
            // tenant with final charges of 0 does not, so no transaction is made and no ledger
            // record is posted.
            boolean isPaymentGatewayCommunicationRequired=isPaymentGatewayCommunicationRequired(currentBalanceOfAccount, amount, type, tenant);
            if(isPaymentGatewayCommunicationRequired){
                paymentTransaction = makePayment(tenant, amount,comment);
            }
            // Throws a RuntimeException for an AUTO payment by a NEW deposit-requiring tenant
            // whose transaction did not complete; editCreditCard catches this while collecting the
            // initial deposit.
            boolean isSlrCreationRequired =  isSlrCreationRequired(tenant, type, isPaymentGatewayCommunicationRequired, paymentTransaction);
            if (isSlrCreationRequired) {
                // The gateway transaction id is linked to the record only when a transaction was
                // made; RECORD, NOTIONAL and SERVICE_CREDIT entries pass null.
                if (paymentTransaction != null) {
                    slr = billingUtilityService.creditToAccount(tenant,
                            amount, type, comment, paymentTransaction.getId());
                }else{
                    slr = billingUtilityService.creditToAccount(tenant,
                            amount, type, comment, null);
                }
            }

            /*
             * Pays the system invoice against the current tenant, unless the admin explicitly calls
             * for payment by passing an invoice id
             */
            boolean isPayOffDueInvoiceRequired = isPayOffDueInvoiceRequired(type, isSlrCreationRequired, slr);    
            if (isPayOffDueInvoiceRequired) {
               // it could be NEW state if the type is AUTO
               // or ACTIVE State because this could come from admin portal
                determineAndPayTheDueInvoices(tenant, slr, amount, invoiceId,
                        isPaymentGatewayCommunicationRequired);
            }
        }
        return slr;
    }

    /**
     * An explicit invoice id is paid when no gateway was involved, or when the gateway was used
     * and a ledger record resulted. Otherwise, if a record exists, its amount is spread over due
     * invoices. With neither an id nor a record, nothing is paid.
     */
    private void determineAndPayTheDueInvoices(Tenant tenant, SalesLedgerRecord slr,
            BigDecimal amount, Long invoiceId, boolean isPaymentGatewayCommunicationRequired) {
        if (invoiceId != null
                && (!isPaymentGatewayCommunicationRequired || (isPaymentGatewayCommunicationRequired && slr != null))) {
            billingUtilityService.payOffDueInvoices(tenant, invoiceId);
        } else if (slr != null) {
            billingUtilityService.payOffDueInvoices(tenant, slr, amount);
        }
   }

    /**
     * Chooses whether money must actually be charged: never for RECORD, NOTIONAL or
     * SERVICE_CREDIT, always for MANUAL, and for AUTO only when a NEW tenant owes a deposit or the
     * account balance is above zero. Any other type gets false.
     */
    private boolean isPaymentGatewayCommunicationRequired(BigDecimal currentBalanceOfAccount,
            BigDecimal amount, SalesLedgerRecord.Type type, Tenant tenant) {

        boolean isPaymentGatewayCommunicationRequired = false;
        if (type == SalesLedgerRecord.Type.RECORD || type == SalesLedgerRecord.Type.NOTIONAL
                || type == SalesLedgerRecord.Type.SERVICE_CREDIT) {
            isPaymentGatewayCommunicationRequired = false;
        } else if (type == SalesLedgerRecord.Type.MANUAL) {
                isPaymentGatewayCommunicationRequired = true;
        } else if (type == SalesLedgerRecord.Type.AUTO) {
            // A NEW tenant whose account type requires a deposit is charged even with a zero
            // balance, because this is the initial deposit collection.
            if (tenant.getState() == Tenant.State.NEW
                    && tenant.getAccountType().isDepositRequired()) {
                isPaymentGatewayCommunicationRequired = true;
            } else if (currentBalanceOfAccount.compareTo(BigDecimal.ZERO) > 0) {
                isPaymentGatewayCommunicationRequired = true;
            }
        }
        return isPaymentGatewayCommunicationRequired;
    
    }

    /**
     * Decides whether a sales ledger record is posted. For the initial deposit of a NEW tenant a
     * completed transaction posts no record and an incomplete one aborts with an exception. Other
     * gateway payments post a record only when completed. AUTO without a gateway posts none, and
     * every remaining case posts one.
     */
    private boolean isSlrCreationRequired(Tenant tenant, SalesLedgerRecord.Type type,
            Boolean isPaymentGatewayCommunicationRequired,
            PaymentTransaction paymentTransaction) {
        boolean isSlrCreationIsRequired = false;
        if (tenant.getState() == Tenant.State.NEW
                && tenant.getAccountType().isDepositRequired()
                && type == SalesLedgerRecord.Type.AUTO) {
            // A completed initial deposit creates no ledger record here; editCreditCard records it
            // as a DepositRecord instead.
            if (paymentTransaction != null && (paymentTransaction.getState() == PaymentTransaction.State.COMPLETED)) {
                isSlrCreationIsRequired = false;
            } else {
                // Unchecked, so the surrounding transaction of addPaymentOrCredit is rolled back
                // and the caller sees the failure.
                throw new RuntimeException("Could not process payment.");
            }
        } else if (isPaymentGatewayCommunicationRequired) {
            //SLR is only created if payment has happened successfully in payment gateway
            if (paymentTransaction != null && (paymentTransaction.getState() == PaymentTransaction.State.COMPLETED)) {
                isSlrCreationIsRequired = true;
            } else {
                isSlrCreationIsRequired = false;
            }

        } else if (type == SalesLedgerRecord.Type.AUTO){
            //no need to create SLR if type is auto and payment gateway communication is not required
            isSlrCreationIsRequired = false;
        }else{
            isSlrCreationIsRequired = true;
        }
        return isSlrCreationIsRequired;
    }

    /**
     * Pays off invoices when a record was required and actually created, and always for AUTO even
     * without a record; determineAndPayTheDueInvoices then acts only if an invoice id or a record
     * is present.
     */
    private boolean isPayOffDueInvoiceRequired(SalesLedgerRecord.Type type, Boolean isSlrCreationRequired,
            SalesLedgerRecord salesLedgerRecord) {
        boolean isPayOffDueInvoiceRequired=false;
        if (isSlrCreationRequired) {
            if (salesLedgerRecord == null) {
                isPayOffDueInvoiceRequired = false;
            } else {
                isPayOffDueInvoiceRequired = true;
            }
        } else if (type == SalesLedgerRecord.Type.AUTO) {
            isPayOffDueInvoiceRequired = true;
        } else {
            isPayOffDueInvoiceRequired = false;
        }
        return isPayOffDueInvoiceRequired;
    }
    
    

    /**
     * Charges the tenant's stored payment details through the gateway connector, capturing
     * immediately or only authorizing according to configuration, and tags the transaction with
     * the comment as its memo.
     */
    private PaymentTransaction makePayment(Tenant tenant, BigDecimal amount, String comment){
        PaymentTransaction paymentTransaction=null;
          // get service instance of external OSS system for Payment Gateway from registry
            PaymentGatewayService paymentGatewayService = (PaymentGatewayService) connectorManagementService
                    .getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY);
            // With capture enabled the funds are taken at once; otherwise only an authorization is
            // placed, and either result's state is checked later for COMPLETED.
            if (appConfig.isAutoPayWithCapture()) {
                paymentTransaction = paymentGatewayService.captureWithAuthorization(tenant, amount);
            } else {
                paymentTransaction = paymentGatewayService.authorize(tenant, amount);
            }
        paymentTransaction.setMemo(comment);
        return paymentTransaction;
        
    }

    /**
     * validate the input parameters
     * 
     * @param tenant
     * @param accountStatement
     * @param creditAmount
     */
    protected void validate(Tenant tenant, AccountStatement accountStatement, BigDecimal creditAmount) {
        // A missing statement is rejected only for tenants whose account type needs no deposit;
        // deposit-requiring tenants pass this check even with a null statement.
        if ((accountStatement == null) && !tenant.getAccountType().isDepositRequired()) {
            // account statement can be null when admin creates a tenant.In that case
            // account statement shall be empty
            throw new BillingServiceException(INVALID_INPUT_PARAMETER_NULL);
        }
        // Uses doubleValue, so exactly zero is accepted here, though addPaymentOrCredit never
        // calls this with a non-positive amount.
        if (creditAmount.doubleValue() < 0) {
            throw new BillingServiceException(INVALID_CREDIT_AMOUNT);
        }
    }

    /**
     * gets the account statement for the tenant for the current date or creates a new provisional statement
     *
     * @param tenant
     * @return Account Statement for tenant
     */
    @Override
    @Transactional(isolation = Isolation.SERIALIZABLE)
    public AccountStatement getOrCreateProvisionalAccountStatement(Tenant tenant) {
        // Asks for one PROVISIONAL statement (page 1, size 1) with no settled, ordering or
        // direction filters; the SERIALIZABLE isolation of this method applies to the
        // lookup-then-create sequence.
        List<AccountStatement> accountStatements = accountStatementDAO.getAccountStatements(tenant,
                AccountStatement.State.PROVISIONAL, 1, 1, null, null, null);
        if (accountStatements != null && accountStatements.size() == 1) {
            AccountStatement accountStatement = accountStatements.get(0);

            Date currentDate = dateTimeService.getCurrentDate();
            // Both period bounds are inclusive. For a period of the 1st to the 31st, a current
            // date equal to either end still reuses the statement; a date outside the period falls
            // through and creates a new one.
            if (accountStatement.getBillingPeriodStartDate().compareTo(currentDate) <= 0
                    && accountStatement.getBillingPeriodEndDate().compareTo(currentDate) >= 0) {
                return accountStatement;
            }
        }
        return createProvisionalStatement(tenant);
    }



    /*
     * utility function to validate the current billing period dates.
     */
    private boolean isCurrentBillingPeriodDates(Date startDate, Date endDate) {
        // Inclusive on both ends, the same test that getOrCreateProvisionalAccountStatement
        // applies inline.
        Date currentDate = dateTimeService.getCurrentDate();
        if (startDate.compareTo(currentDate) <= 0 && endDate.compareTo(currentDate) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * creates a provisional statement for current billing cycle
     *
     * @param tenant
     * @return provisional statement.
     */
    @Transactional
    public AccountStatement createProvisionalStatement(Tenant tenant) {
        logger.debug("creating provisional statement for tenant" + tenant);
        // Takes the first statement of any state; get(0) requires the tenant to already have at
        // least one statement.
        AccountStatement lastAccountStatement = accountStatementDAO.getAccountStatements(tenant, null, 1, 1, null, null, null).get(0);

        BillingPeriodDates billingPeriodDates = null;
        // Steps forward from the last statement one billing period at a time. For example, if the
        // last period ended three periods ago, the loop builds two intermediate periods and stops
        // on the third, the one containing today.
        AccountStatement runningStatement = lastAccountStatement;
        // step forward one billing period at a time until the period covering the current date is reached
        while (true) {
            billingPeriodDates = BillingUtils.getNextBillingPeriodDates(tenant, runningStatement, appConfig);
            runningStatement = new AccountStatement(runningStatement.getTenant(),
                    billingPeriodDates.getBillingPeriodStartDate(), billingPeriodDates.getBillingPeriodEndDate());
            if (isCurrentBillingPeriodDates(billingPeriodDates.getBillingPeriodStartDate(),
                    billingPeriodDates.getBillingPeriodEndDate())) {
                break;
            }
        }
        // Only the final period is kept; the intermediate statements built in the loop serve only
        // as stepping points for the date calculation.
        AccountStatement accountStatement = new AccountStatement(tenant,
                billingPeriodDates.getBillingPeriodStartDate(), billingPeriodDates.getBillingPeriodEndDate());
        List<SalesLedgerRecord> salesLedgerRecords = lastAccountStatement.getSalesLedgerRecords();
        // The balance is carried over from the newest ledger record when there is one. Its balance
        // amount is negated to express the amount owed. Otherwise the previous statement's own
        // balance-forward record and final charges are carried.
        if (salesLedgerRecords.size() > 0) {

            SalesLedgerRecord latestSalesLedgerRecord = salesLedgerRecords.get(salesLedgerRecords.size() - 1);
            accountStatement.setBalanceForward(latestSalesLedgerRecord);
            accountStatement.setBalanceForwardAmount(latestSalesLedgerRecord.getBalanceAmount().negate());
        } else {
            accountStatement.setBalanceForward(lastAccountStatement.getBalanceForward());
            accountStatement.setBalanceForwardAmount(lastAccountStatement.getFinalCharges());
        }
        // A new statement starts with final charges equal to the carried-forward balance, before
        // any renewal invoices are added.
        accountStatement.setFinalCharges(accountStatement.getBalanceForwardAmount());

        // Create the users spend summary.
        for (User user : tenant.getUsers()) {
            new UserSpendSummary(accountStatement, user);
        }

        // Renewal invoices are generated against the statement before it is first saved, so they
        // are part of the initial save.
        invoiceService.generateRenewalInvoices(accountStatement);
        logger.debug("finished creating provisional statement for tenant" + tenant);
        // The saved instance returned by the DAO replaces the local one, and the adjuster then
        // works on that saved instance.
        accountStatement = accountStatementDAO.save(accountStatement);
        if (this.getAccountStatementAdjuster() != null) {
            logger.debug("Entering AccountStatementAdjuster after creation method");
            this.getAccountStatementAdjuster().afterCreate(accountStatement);
            logger.debug("Exiting AccountStatementAdjuster after creation method");
            // Saved a second time so that changes made by the adjuster's afterCreate are
            // persisted.
            accountStatement = accountStatementDAO.save(accountStatement);
        }
        return accountStatement;

    }

    /**
     * @param tenant
     * @param state
     * @param pageNo
     * @param pageSize
     * @param settled
     * @param orderBy
     * @param isAscending
     * @return List of AccountStatement for Tenant
     * @see AccountStatement
     */
    @Override
    @Transactional
    public List<AccountStatement> getAccountStatements(Tenant tenant, AccountStatement.State state, Integer pageNo,
            Integer pageSize, Boolean settled, AccountStatement.OrderBy orderBy, Boolean isAscending) {
        return accountStatementDAO.getAccountStatements(tenant, state, pageNo, pageSize, settled, orderBy, isAscending);
    }

    /**
     * @param tenant
     * @param state
     * @param settled
     * @return count of AccountStatement for Tenant
     * @see AccountStatement
     */
    @Override
    @Transactional(readOnly = true)
    public int countAccountStatements(Tenant tenant, AccountStatement.State state, Boolean settled) {
        // Counts by loading every matching statement with no paging and taking the list size.
        return accountStatementDAO.getAccountStatements(tenant, state, null, null, settled, null, null).size();
    }

    /**
     * @return AccountStatement for uuid
     * @param uuid
     *            AccountStatement uuid
     * @see AccountStatement
     */
    @Override
    @Transactional
    public AccountStatement getAccountStatement(String uuid) {
        return accountStatementDAO.findByParam(uuid);
    }

    @Override
    @Transactional
    public AccountStatement getAccountStatement(Tenant tenant, Date date) {
        return accountStatementDAO.findByDate(tenant, date);
    }

    /**
     * @return SalesLedgerRecord for uuid
     * @param slrUuid
     *            SalesLedgerRecord uuid
     */
    @Override
    @Transactional
    public SalesLedgerRecord getSalesLedgerRecord(String slrUuid) {
        return accountStatementDAO.getSalesLedgerRecord(slrUuid);
    }

    /**
     * get credit card details
     * 
     * @param tenant
     *            the tenant
     * @return credit card details of tenant
     */
    @Override
    public CreditCard getCreditCard(Tenant tenant) {
        // Stays null when no payment gateway connector is registered.
        CreditCard creditCard = null;
        // get service instance of external OSS system for payment gateway from registry
        PaymentGatewayService paymentGatewayService = (PaymentGatewayService) connectorManagementService
                .getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY);
        if (paymentGatewayService != null) {
            creditCard = paymentGatewayService.getCreditCard(tenant);
        }
        return creditCard;
    }

    /**
     * Updates the account of the specified tenant with the supplied values. The supplied fields can be the billing
     * address or the credit card details
     * 
     * @param tenant
     *            the tenant
     * @param billingAddress
     *            the billing address
     * @param creditCard
     *            the credit card details
     */
    @Transactional
    private void updateBillingInfo(Tenant tenant, Address billingAddress,
            CreditCard creditCard) {
        // get service instance of external OSS system for Payment Gateway from registry
        PaymentGatewayService paymentGatewayService = (PaymentGatewayService) connectorManagementService
                .getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY);
        // Card and address are sent independently, so a null one is skipped and the other is still
        // updated.
        if (creditCard != null) {
            // Hyphens or spaces are stripped before the number reaches the gateway.
            creditCard.setCreditCardNumber(removeExtraCharactersFromCC(creditCard.getCreditCardNumber()));
            paymentGatewayService.updateCreditCard(tenant, creditCard);
        }
        if (billingAddress != null) {
            paymentGatewayService.updateBillingAddress(tenant, billingAddress);
        }
    }

    /**
     * Registers the tenant with the payment gateway using the credit card details and updates the tenant record.
     * 
     * @param tenant
     *            the tenant
     * @param billingAddress
     *            the billing address
     * @param creditCard
     *            the credit card details
     */
    @Override
    @Transactional
    public void createBillingInfo(Tenant tenant, Address billingAddress,
            CreditCard creditCard) {
        // The number must be non-null here; it is cleaned before the card is turned into JSON so
        // that the gateway receives digits only.
        creditCard.setCreditCardNumber(removeExtraCharactersFromCC(creditCard.getCreditCardNumber()));
        // JSONObject.fromObject builds the JSON from the card's bean properties, so every readable
        // property of the card is included.
        JSONObject creditCardJson = JSONObject.fromObject(creditCard);
        PaymentGatewayService paymentGatewayService=(PaymentGatewayService) connectorManagementService
                .getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY);
        // Registration is skipped when no gateway is registered, but the tenant is still updated
        // afterwards.
        if(paymentGatewayService!=null){
            paymentGatewayService
                    .getAccountLifeCycleHandler().register(tenant, creditCardJson);
        }
        tenantService.update(tenant);
    }

    /**
     * Removes extra characters from Credit card number.
     * 
     * @param creditCardNumber
     * @return parsedCCNumber
     */
    private String removeExtraCharactersFromCC(String creditCardNumber) {
        // Strips only one kind of separator. Hyphens take precedence, so "4111-1111-1111-1111"
        // becomes "4111111111111111", while spaces are removed only when the number has no hyphen.
        // A number with no separator is returned unchanged.
        String parsedCCNumber = null;

        if (creditCardNumber.contains(HYPHEN)) {
            parsedCCNumber = creditCardNumber.replaceAll(HYPHEN, BLANK);
        } else if (creditCardNumber.contains(SPACE)){
            parsedCCNumber = creditCardNumber.replaceAll(SPACE, BLANK);
        } else {
            parsedCCNumber = creditCardNumber;
        }

        return parsedCCNumber;
    }

    @Override
    @Transactional
    public void sendInvoiceEmail(User user, String invoicePdfString, AccountStatement accountStatement, Locale locale,
            List<String> listUserEmails) {

        // The fallback locale affects only the email subject; the date patterns below are looked
        // up with the user's own locale.
        if (locale == null) {
            locale = LocaleUtils.toLocale(appConfig.getDefaultLocale());
        }

        InvoiceEmail invoicePdfEmail = new InvoiceEmail();
        // Formatting then parsing again with the same pattern drops any part of the date the
        // pattern does not show, such as seconds or milliseconds.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(messageSource.getMessage("date.format", null,
                user.getLocale()));
        try {
            invoicePdfEmail.setBillingStartDateWithTime(simpleDateFormat.parse(simpleDateFormat
                    .format(accountStatement.getBillingPeriodStartDate())));
            invoicePdfEmail.setBillingEndDateWithTime(simpleDateFormat.parse(simpleDateFormat
                    .format(accountStatement.getBillingPeriodEndDate())));
        } catch (ParseException pe) {
            // On a parse failure the timed dates stay unset and the email is still sent.
            logger.error("unable to parse and set Billing Start date and Billing End date in invoice email " + pe);
        }
        simpleDateFormat = new SimpleDateFormat(messageSource.getMessage("dateonly.format", null, user.getLocale()));
        invoicePdfEmail.setBillingStartDate(simpleDateFormat.format(accountStatement.getBillingPeriodStartDate()));
        invoicePdfEmail.setBillingEndDate(simpleDateFormat.format(accountStatement.getBillingPeriodEndDate()));
        invoicePdfEmail.setUserName(user.getUsername());

        // The PDF goes under /tmp with the username and current milliseconds in its name, so
        // repeated sends for one user get distinct files.
        String fileDir = File.separator + "tmp";
        String fileName = "Invoice_" + user.getUsername() + System.currentTimeMillis() + "." + "pdf";
        String pathname = fileDir + File.separator + fileName;
        File targetPDFFile = new File(pathname);
        // When the HTML string is null, no PDF is generated, but the File reference is still
        // attached to the email below.
        if (invoicePdfString != null) {
            try {
                ByteArrayInputStream htmlSource = new ByteArrayInputStream(invoicePdfString.getBytes("UTF-8"));
                pdfGenerator.generatePdfFromHtml(htmlSource, pathname);
            } catch (UnsupportedEncodingException e) {
                logger.error(e.getMessage(), e);
            } catch (FileNotFoundException e) {
                logger.error(e.getMessage(), e);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }

        Object[] arrObj = {invoicePdfEmail.getBillingStartDate(), invoicePdfEmail.getBillingEndDate()};
        // The subject is filled with the two date-only strings formatted above.
        String subject = messageSource.getMessage("email.subject.invoice_email", arrObj, locale);
        invoicePdfEmail.setLstUser(listUserEmails);
        invoicePdfEmail.setInvoicePDF(targetPDFFile);
        invoicePdfEmail.setSubject(subject);
        // The email itself is sent by whatever listens for this PortalEvent; after publishing, an
        // informational account event is recorded for the tenant.
        context.publishEvent(new PortalEvent(user, actorService.getActor(), invoicePdfEmail));
        String message = "invoice.email.sent";
        Tenant tenant = user.getTenant();
        String messageArguments = tenant.getAccountId();
        Event alert = new Event(new Date(), message, messageArguments, tenant, Event.Source.PORTAL,
                Event.Scope.ACCOUNT, Event.Category.ACCOUNT, Event.Severity.INFORMATION, true);
        eventService.createEvent(alert, false);
    }

    @Override
    @Transactional
    public String getInvoiceAsHTMLString(AccountStatement accountStatement, User user, String locale) {

        String pdfHtmlString = null;
        try {
            Map<String, Object> model = new HashMap<String, Object>();
            // Custom fields are populated on the tenant before rendering, presumably so that the
            // template can read them from the statement's tenant.
            customFieldService.populateCustomFields(accountStatement.getTenant());
            model.put("accountStatement", accountStatement);
            model.put("numberTool", new NumberTool());
            model.put("date", new DateTool());
            // The template receives the statement plus number and date formatting tools under the
            // keys "numberTool" and "date".
            pdfHtmlString = emailTemplateService.getInvoiceEmailTemplateAsStringByLocale(
                    EmailService.EmailTemplate.INVOICE_PDF_TEMPLATE.name(), model, locale);
        } catch (Exception e) {
            // Any failure is logged and null is returned, which sendInvoiceEmail treats as no PDF
            // to generate.
            logger.error("Failed to create html pdf template", e);
        }

        return pdfHtmlString;
    }

    /**
     * 
     * @param tenant
     * @param accountStatementUuid
     * @param invoiceUuid
     * @return
     */
    @Override
    @Transactional
    public Invoice getInvoice(Tenant tenant, String accountStatementUuid, String invoiceUuid) {
        AccountStatement statement = null;
        // The keyword "current", in any letter case, selects the provisional statement for today
        // and may create it.
        if ("current".equalsIgnoreCase(accountStatementUuid)) {
            statement = getOrCreateProvisionalAccountStatement(tenant);
        } else {
            statement = getAccountStatement(accountStatementUuid);
        }
        // A statement owned by another tenant is treated as not found, so the method returns null
        // instead of exposing the invoice.
        if (statement != null && !isStatementOfTenant(statement, tenant)) {
            statement = null;
        }
        Invoice invoice = null;
        if (statement != null) {
            // Linear scan by uuid; returns null when no invoice matches.
            for (Invoice inv : statement.getInvoices()) {
                if (inv.getUuid().equals(invoiceUuid)) {
                    invoice = inv;
                    break;
                }
            }

        }
        return invoice;
    }

    /**
     * 
     * @param tenant
     * @param accountStatementUuid
     * @param searchArgs
     */
    @Override
    public Set<Invoice> getInvoices(Tenant tenant, String accountStatementUuid, Map<String, String> searchArgs) {
        AccountStatement statement = null;
        Set<Invoice> list = new HashSet<Invoice>();
        // Same statement selection and ownership check as getInvoice; an unresolved statement
        // yields an empty set.
        if ("current".equalsIgnoreCase(accountStatementUuid)) {
            statement = getOrCreateProvisionalAccountStatement(tenant);
        } else {
            statement = getAccountStatement(accountStatementUuid);
        }
        if (statement != null && !isStatementOfTenant(statement, tenant)) {
            statement = null;
        }
        if (statement != null) {
            for (Invoice inv : statement.getInvoices()) {
                // The empty branch excludes an invoice; it is added only when none of the filters
                // rejects it. Blank type, state, username or handle filters are ignored.
                // "due"="true" keeps invoices with an amount due above zero, and "false" keeps
                // those with zero or less. "q" keeps handles that contain the text literally,
                // because Pattern.quote escapes it.
                if ((StringUtils.isNotBlank(searchArgs.get("type")) && !inv.getType().toString()
                        .equalsIgnoreCase(searchArgs.get("type")))
                        || (StringUtils.isNotBlank(searchArgs.get("state")) && !inv.getState().toString()
                                .equalsIgnoreCase(searchArgs.get("state")))
                        || (StringUtils.isNotBlank(searchArgs.get("username")) && !inv.getUser().getUsername()
                                .equalsIgnoreCase(searchArgs.get("username")))
                        || (StringUtils.isNotBlank(searchArgs.get("handle")) && !inv.getInvoiceHandle()
                                .equalsIgnoreCase(searchArgs.get("handle")))
                        || (searchArgs.get("due") != null)
                        && (((Boolean.valueOf(searchArgs.get("due")) && inv.getAmountDue().compareTo(BigDecimal.ZERO) <= 0) || (!Boolean
                                .valueOf(searchArgs.get("due")) && inv.getAmountDue().compareTo(BigDecimal.ZERO) > 0)))
                        || ((searchArgs.get("q") != null) && !inv.getInvoiceHandle().matches(
                                "^.*" + Pattern.quote(searchArgs.get("q").toString()) + ".*$"))) {
                } else {
                    list.add(inv);
                }
            }
        }
        return list;
    }

    /**
     * Ownership is decided by account id alone; both tenants must be non-null, and
     * StringUtils.equals also treats two null account ids as equal.
     */
    private boolean isStatementOfTenant(AccountStatement statement, Tenant tenant) {
        Tenant owner = statement.getTenant();
        return owner != null && tenant != null
                && StringUtils.equals(owner.getAccountId(), tenant.getAccountId());
    }

    /**
     * Invokes the methods getRiskScore of the Service Implementation of CreditCardFraudControlService to get the risk
     * score for the credit card details entered.
     * 
     * @param tenant
     * @param creditCard
     * @param remoteUserIP
     * @param sessionLocale
     * @param currentUser
     * @throws CreditCardFraudCheckException if the risk score for the credit card details entered is above the threshold
     */
    @Override
    @Transactional
    public void creditCardFraudChecker(Tenant tenant, CreditCard creditCard, String remoteUserIP, Locale sessionLocale,
            User currentUser) throws CreditCardFraudCheckException {

        logger.debug("###Entering in creditCardFraudChecker(CreditCard creditCard, Tenant tenant, String remoteUserIP, Locale sessionLocale, User currentUser) method.");
        // get service instance of external OSS system credit card fraud check from registry
        CreditCardFraudControlService creditCardFraudControlService = (CreditCardFraudControlService) connectorManagementService
                .getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.CREDITCARD_FRAUD_CONTROL);

        if (creditCardFraudControlService != null) {
            // Both thresholds are read from configuration as floats, and Float.parseFloat throws
            // if either value is missing or not numeric.
            float threshold = Float.parseFloat(appConfig
                    .getValue(Configuration.Names.com_pelvaro_cpbm_creditcardfrauddetection_threshold));
            float emailthreshold = Float.parseFloat(appConfig
                    .getValue(Configuration.Names.com_pelvaro_cpbm_creditcardfrauddetection_emailthreshold));

            FraudCheckInfo fraudCheckInfo = new FraudCheckInfo();
            fraudCheckInfo.setUser(currentUser);
            fraudCheckInfo.setCity(creditCard.getCreditCardAddress().getCity());
            fraudCheckInfo.setIpaddress(remoteUserIP);
            fraudCheckInfo.setCountry(creditCard.getCreditCardAddress().getCountry());
            fraudCheckInfo.setPostalCode(creditCard.getCreditCardAddress().getPostalCode());
            Address address = new Address();
            address.setCity(creditCard.getCreditCardAddress().getCity());
            address.setCountry(creditCard.getCreditCardAddress().getCountry());
            address.setPostalCode(creditCard.getCreditCardAddress().getPostalCode());
            String IPAddress = remoteUserIP;
            float riskScore = creditCardFraudControlService.getRiskScore(tenant, IPAddress, creditCard);
            // Worked example with a threshold of 2 and an email threshold of 10: score 1 passes,
            // score 5 is rejected with notification, and score 12 is rejected without
            // notification.
            if (riskScore > threshold) {
                logger.debug("High risk score for the credit card details entered.  Risk Score : " + riskScore
                        + " IPAddress : " + IPAddress + " City : " + creditCard.getCreditCardAddress().getCity()
                        + " Country : " + creditCard.getCreditCardAddress().getCountry() + " Postal Code : "
                        + creditCard.getCreditCardAddress().getPostalCode() + " Tenant ID : "
                        + tenant.getAccountId() + " Tenant Name : " + tenant.getAccontHolderName());
                // Notification is sent only for scores strictly between the two thresholds; a
                // score at or above the email threshold is still rejected.
                if (riskScore < emailthreshold) {
                    context.publishEvent(new PortalEvent("Maxmind Service", actorService.getActor(),
                            new CreditCardFraudCheckEvent(
                                    "Error in validation because of high risk score for the credit card details entered. ",
                                    fraudCheckInfo)));

                    String message = "credit.card.fraud.check";
                    String messageArguments = tenant.getAccountId();
                    Event event = new Event(new Date(), message, messageArguments, tenant, Event.Source.PORTAL,
                            Event.Scope.ACCOUNT, Event.Category.ACCOUNT, Event.Severity.CRITICAL, true);
                    eventService.createEvent(event, false);
                }

                // Thrown for every score above the threshold, carrying the localized
                // invalid-details message.
                throw new CreditCardFraudCheckException(messageSource.getMessage("error.message.credit.card.invalid.details",
                        null, sessionLocale));
            }
        }
        logger.debug("###Exiting in creditCardFraudChecker(CreditCard creditCard, Tenant tenant, String remoteUserIP, Locale sessionLocale, User currentUser) method.");
    }

    /**
     * Edits/Updates the credit card details of the current tenant.
     * 
     * @param creditCard
     * @throws Exception
     */
    @Override
    @Transactional
    public void editCreditCard(Tenant tenant, CreditCard creditCard, String remoteIPAddress, Locale sessionLocale,
            User currentUser) throws Exception {

        logger.debug("###Entering in editCreditCard(Tenant effectiveTenant, CreditCard creditCard, String remoteIPAddress,Locale sessionLocale, User currentUser) method.");

        // The full name on the card is rebuilt from first and last name before any gateway call.
        creditCard.setNameOnCard(creditCard.getFirstNameOnCard() + " " + creditCard.getLastNameOnCard());

        // The gateway's existing account decides the path. A new account gets a fraud check,
        // registration and possibly an initial deposit. An address-only edit gets a fraud check
        // and an address update. Any other edit updates the card directly without a fraud check.
        if(!((PaymentGatewayService) connectorManagementService
                .getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY)).isAccountExistInPaymentGateway(tenant)){
            creditCardFraudChecker(tenant, creditCard, remoteIPAddress ,sessionLocale ,currentUser);
            createBillingInfo(tenant, creditCard.getCreditCardAddress(),creditCard);

            // A deposit is collected only when the account type requires one and its payment modes
            // are not exactly the INVOICE mask.
            if (tenant.getAccountType().isDepositRequired() && tenant.getAccountType().getPaymentModes().intValue() != PaymentMode.INVOICE.getMask()) {
                DepositRecord depositRecord = tenantService.getDepositRecordByTenant(tenant);
                // An existing DepositRecord means the deposit was already taken, so it is not
                // charged again.
                if (depositRecord == null) {
                    BigDecimal initialDepositAmount = tenant.getAccountType().getInitialDeposit(
                            tenant.getCurrency().getCurrencyCode());
                    if (initialDepositAmount.compareTo(BigDecimal.ZERO) > 0) {
                        boolean initialDepositSuccessful = true;
                        try {
                            // Goes through the AUTO path, which for a NEW tenant charges the
                            // gateway and throws a RuntimeException unless the transaction
                            // completes.
                            this.addPaymentOrCredit(tenant, initialDepositAmount,
                                    SalesLedgerRecord.Type.AUTO, null, null);
                        } catch (RuntimeException e) {
                            logger.error("Got exception while collecting initial deposit : ", e);
                            initialDepositSuccessful = false;
                        }
                        if (!initialDepositSuccessful) {
                            // The runtime failure is turned into a checked Exception with a
                            // message naming the required minimum amount.
                            throw new Exception("Your credit card does not have enough balance. Min. balance required is " + initialDepositAmount + ".");
                        } else {
                            // Records the deposit only after a successful charge, stamped with the
                            // current date and the acting user.
                            tenantService.recordDeposit(tenant, new DepositRecord(tenant, new Date(),
                                    initialDepositAmount.doubleValue(), currentUser));
                        }
                    }
                }
            }
        }else if (creditCard.getCreditCardNumber() == null && creditCard.getCreditCardAddress() != null) {    //for credit card billing address edit scenario immediate effect
            creditCardFraudChecker(tenant, creditCard, remoteIPAddress ,sessionLocale ,currentUser);
            updateBillingInfo(tenant,creditCard.getCreditCardAddress(), null);
        } else {                                                                                                //for credit card edit scenario immediate effect
            updateBillingInfo(tenant, null, creditCard);
        }

        // Every path that reaches here stamps the payment-info change date before the tenant is
        // saved.
        tenant.getTenantExtraInformation().setPaymentInfoEffectiveChangeDate(new Date());

        tenantService.update(tenant);

        // Complete user tasks
        User loggedUser = currentUser;
        // When the root system user acts, the task is completed on behalf of the tenant owner
        // instead.
        if (userService.getSystemUser(UserService.Handle.ROOT).equals(loggedUser)) {
            loggedUser = tenant.getOwner();
        }
        taskService.completeTask(tenant, loggedUser, "CC_INFO");

        logger.debug("###Exiting in editCreditCard(Tenant effectiveTenant, CreditCard creditCard, String remoteIPAddress,Locale sessionLocale, User currentUser) method.");
    }

    /**
     * This method lists the entries of payment and credit transactions of the tenant
     * 
     * @param tenant
     * @param pageNo
     * @param pageSize
     */
    @Override
    @Transactional(readOnly = true)
    public List<SalesLedgerRecord> listPaymentAndCredits(Tenant tenant, int pageNo, int pageSize) {

        return accountStatementDAO.listPaymentAndCreditsSalesLedgerRecords(tenant, pageNo, pageSize);
    }

    /**
     * Checks Tenant state should not be in NEW and TERMINATED state
     * 
     * @param tenant
     */
    protected void checkTenatState(Tenant tenant) {
        // NEW and TERMINATED tenants are rejected before counting payment records.
        if (tenant.getState().equals(Tenant.State.TERMINATED) || tenant.getState().equals(Tenant.State.NEW)) {
            throw new BillingAdminServiceException(INVALID_TENANT_STATE);
        }
    }

    /**
     * This method returns the record count.
     * 
     * @param tenant
     * @return record count
     */
    @Override
    @Transactional(readOnly = true)
    public Long getPaymentAndCreditsRecordCount(Tenant tenant) {
        checkTenatState(tenant);
        return accountStatementDAO.getPaymentAndCreditsSalesLedgerRecordCount(tenant);
    }

    @Override
    public void initialize() {
        // resetting the rate adjusters using the values set in customization
        logger.debug("initializing rate-adjusters starts");
        // Each customization value replaces the current setting only when it is non-null, so the
        // defaults of empty lists and no statement adjuster otherwise remain.
        if (customizationResourceService.getDiscountRateAdjusters() != null) {
            setDiscountRateAdjusters(customizationResourceService.getDiscountRateAdjusters());
        }

        if (customizationResourceService.getTaxRateAdjusters() != null) {
            setTaxRateAdjusters(customizationResourceService.getTaxRateAdjusters());
        }
        if (customizationResourceService.getAccountStatementAdjuster() != null) {
            setAccountStatementAdjuster(customizationResourceService.getAccountStatementAdjuster());
        }
        logger.debug("initializing rate-adjusters ends");
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public boolean activateSubscription(Subscription subscription) {
        // REQUIRES_NEW runs activation in its own transaction, suspending any caller's
        // transaction, so its commit or rollback does not depend on the caller's.
        return subscriptionService.activateSubscription(subscription);
    }

}
