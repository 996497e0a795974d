/*
 * Escalates tenants with overdue posted statements through restriction, suspension and a
 * termination notice, using a day count measured from the billing period end of a posted statement
 * with due invoices. process loads the tenant and stops early in these cases: the account type's
 * grace period is -1, the provisional statement's final charges are zero or less, no due
 * statements exist, or no days are due. Otherwise it widens the grace period for auto-pay accounts
 * and sends payment-failure or anomaly alerts. It then compares due days with three cumulative
 * thresholds to change the tenant's state or send notices. All email goes through two private
 * helpers that do nothing when sendmail is false.
 */
package com.galvedex.billing.job.service.impl;

import com.galvedex.billing.job.service.BillingProcess;
import com.galvedex.internal.service.EmailService;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantChange;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.persistence.billing.AccountStatementDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.EmailAlias;
import com.galvedex.service.TenantService;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.exceptions.JobException;
import com.galvedex.service.exceptions.SuspendAccountException;
import com.galvedex.service.exceptions.TenantStateChangeFailedException;
import com.galvedex.utils.DateUtils;
import com.galvedex.utils.URL;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.LocaleUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 * Suspend Account Job Implementation of {@link BillingProcess} to handle restriction, suspension
 * and termination of accounts based on payment failures and due invoices
 */

@Service("accountSuspensionImpl")
@SuppressWarnings("deprecation")
public class SuspendAccountJob implements BillingProcess {

    /**
     * Supplies the provisional account statement whose final charges decide whether the job runs
     * at all; replaceable through setBillingAdminService.
     */
    @Autowired
    private BillingAdminService billingAdminService;

    @Autowired
    private TenantService tenantService;
    
    /**
     * Finds posted statements with due invoices; the last entry it returns sets the billing period
     * end date that due days are counted from.
     */
    @Autowired
    private AccountStatementDAO accountStatementDAO;

    /**
     * Not final, so setLogger can replace it.
     */
    private Logger logger = Logger.getLogger(SuspendAccountJob.class);

    @Autowired
    private Configuration config;

    @Autowired
    private EmailService emailService;


    /**
     * Resolves every email title and body with the configured default locale and no fallback
     * message.
     */
    @Resource(name = "messageSource")
    private MessageSource messageSource;
    
    /* When false, no emails are sent */
    private boolean sendmail = true;

    /**
     * Both notifyCustomer and notifyServiceProvider check this flag first, so false suppresses
     * every email while state changes still happen.
     */
    public void setSendmail(boolean sendmail) {
        this.sendmail = sendmail;
    }

    /**
     * Sets the config field
     * 
     * @param configuration
     */
    public void setConfig(Configuration configuration) {
        config = configuration;
    }

    /**
     * Sets the tenantService field
     * 
     * @param tenantService
     *            TenantService instance
     */
    public final void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    /**
     * Sets the emailService field
     * 
     * @param emailService
     *            EmailService instance
     */
    public final void setEmailService(EmailService emailService) {
        this.emailService = emailService;
    }

    /**
     * Sets the messageSource field
     * 
     * @param messageSource
     *            MessageSource instance
     */
    public final void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    public void setAccountStatementDAO(AccountStatementDAO accountStatementDAO) {
		this.accountStatementDAO = accountStatementDAO;
	}

	/**
	 * The tenant lookup sits outside the try; any Exception raised after it is logged with the
	 * tenant name rather than propagated to the caller.
	 */
	@Override
    public void process(String accountId) throws JobException {

        Tenant tenant = tenantService.get(accountId);

        try {        
        int gracePeriod = tenant.getAccountType().getAccountRestrictionGracePeriod();
        // A value of -1 disables payment-failure handling for this account type, so the job ends
        // before any statement is read or created.
        if(gracePeriod == -1) {
    	    //Account Restriction grace period is -1 and no need for payment failure handling
    	    return;
        }
        
        // Fetches or creates the provisional statement; when its final charges are zero or a
        // credit (e.g. 0 or -12.50) nothing is owed and the job stops, while a null statement does
        // not stop it.
        AccountStatement provisionalAccountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);

        if (provisionalAccountStatement != null && provisionalAccountStatement.getFinalCharges().compareTo(BigDecimal.ZERO) <= 0) {
            logger.debug("Current account statement final charge is negative " + provisionalAccountStatement.getFinalCharges() + " So Skiiping Suspend Acount Job for tenant :" + accountId);
            return;
        }

        AccountStatement FirstUnsettledPostedAccountStatement = null;
        // The state is passed as the enum's string form; an empty list means nothing is overdue
        // and the job ends.
        List<AccountStatement> accountStatements = accountStatementDAO.findAllAccountStatementHavingDueInvoices(tenant, AccountStatement.State.POSTED.toString());
        if (accountStatements.size() <= 0) {
            return;
        }

        // Uses the last element of the DAO's list; its billing period end date is the reference
        // for counting overdue days.
        FirstUnsettledPostedAccountStatement = accountStatements.get(accountStatements.size()-1);
        // Inclusive day count between today, truncated to the start of the day, and that end date,
        // minus one; e.g. an inclusive count of 6 gives 5 due days, and a result of zero or less
        // ends the job.
        int dueDays = DateUtils.getDifferenceInDaysInclusive(DateUtils.truncate(new Date()),
                FirstUnsettledPostedAccountStatement.getBillingPeriodEndDate())
                - 1;
        if (dueDays <= 0) {
            return;
        }
        /*
         * Checking for payment failure status
         */
        logger.debug("###### Handle payment failure case due days: " + dueDays + " for the account : " + tenant.getAccountId());
        
        // For auto-pay accounts the allowed payment-attempt count is added to the grace period, so
        // every later threshold shifts too; e.g. grace 10 and 3 attempts give 13.
        if (tenant.getAccountType().isAutoPayRequired()) {
            int paymentFailureThreshold = config.getIntValue(Configuration.Names.com_pelvaro_cpbm_accountManagement_thresholds_maxPaymentAttempts);
            gracePeriod += paymentFailureThreshold;

            // Alerts in this block apply only to ACTIVE tenants; LOCKED or SUSPENDED tenants fall
            // straight through to the threshold switch.
            if (tenant.getState() == Tenant.State.ACTIVE) {
                if (tenant.getPaymentAlertsCounter() > 0) {
                    logger.debug("###### Handle payment failure case for tenant : " + tenant.getName());
                    // Customer and provider are alerted only once the alert counter exceeds the
                    // attempt limit while still inside the widened grace period; e.g. counter 4,
                    // limit 3, due days 12 and grace 13 sends both emails.
                    if (tenant.getPaymentAlertsCounter() > paymentFailureThreshold && dueDays <= gracePeriod) {
                        notifyCustomer(tenant, gracePeriod);
                        notifyServiceProvider(tenant, messageSource.getMessage("email.paymentfailed.title", null, null, LocaleUtils.toLocale(config.getDefaultLocale())),
                                messageSource.getMessage("email.paymentfailed.body", null, null, LocaleUtils.toLocale(config.getDefaultLocale())));

                    }
                } else if (dueDays > gracePeriod) {
                    // Reached when the alert counter is zero or less yet due days already pass the
                    // grace period; only the provider gets the anomaly notice.
                    logger.debug("### No payment failure records but still invoice is due.");
                    notifyServiceProvider(tenant, messageSource.getMessage("email.paymentanomaly.title", null, null, LocaleUtils.toLocale(config.getDefaultLocale())),
                            messageSource.getMessage("email.paymentanomaly.body", null, null, LocaleUtils.toLocale(config.getDefaultLocale())));

                }

            }
        }

        /*
         * Check for the restriction, suspension and termination threshold
         */

        int restrictionThreshold = gracePeriod;
        // The thresholds are cumulative offsets from the possibly widened grace period; with grace
        // 13, a suspension offset of 5 and a termination offset of 10 they are 13, 18 and 23.
        int suspensionThreshold = gracePeriod + config.getIntValue(Configuration.Names.com_pelvaro_cpbm_accountManagement_thresholds_paymentFailure_suspensionThreshold);
        int terminationThreshold = gracePeriod + config.getIntValue(Configuration.Names.com_pelvaro_cpbm_accountManagement_thresholds_paymentFailure_terminationThreshold);

        // Within each state the highest threshold is checked first and breaks out, so at most one
        // action fires per run; e.g. an ACTIVE tenant with 20 due days against 13/18/23 is
        // suspended.
        switch (tenant.getState()) {

        case ACTIVE:

            // Beyond the termination threshold an ACTIVE tenant is set to SUSPENDED, and the
            // provider receives the terminated subject line.
            if (dueDays > terminationThreshold) {
                logger.debug("### Handle payment failure: Terminating the account " + tenant.getName());
                try {
                    tenantService.changeState(tenant.getUuid(), Tenant.State.SUSPENDED.name(),
                            TenantChange.StateChangeCause.PAYMENT_FAILURE.toString(), "Suspended the account through Account Suspension Job ");
                } catch (TenantStateChangeFailedException e) {
                    // Throwing here ends the branch before the notification, so no email is sent
                    // for a failed state change.
                    throw new SuspendAccountException(e);
                }
                notifyServiceProvider(
                        tenant,
                        messageSource.getMessage("email.subject.account.terminated.due.to.paymentfailure", new String[] { tenant.getName() }, null, LocaleUtils.toLocale(config
                                .getDefaultLocale())),
                        messageSource.getMessage("email.paymentfailed.body", null, null, LocaleUtils.toLocale(config.getDefaultLocale())));
                break;
            }

            if (dueDays > suspensionThreshold) {
                logger.debug("### Handle payment failure: Suspending the account " + tenant.getName());
                try {
                    tenantService.changeState(tenant.getUuid(), Tenant.State.SUSPENDED.name(),
                            TenantChange.StateChangeCause.PAYMENT_FAILURE.toString(), "Suspended the account through Account Suspension  Job");
                } catch (TenantStateChangeFailedException e) {
                    throw new SuspendAccountException(e);
                }
                notifyServiceProvider(
                        tenant,
                        messageSource.getMessage("email.subject.account.suspended.due.to.paymentfailure", new String[] { tenant.getName() }, null, LocaleUtils.toLocale(config.getDefaultLocale())),
                        messageSource.getMessage("email.paymentfailed.body", null, null, LocaleUtils.toLocale(config.getDefaultLocale())));

                break;
            }

            // Only the lowest threshold moves an ACTIVE tenant to LOCKED; e.g. 15 due days against
            // 13/18/23.
            if (dueDays > restrictionThreshold) {
                logger.debug("### Handle payment failure: Restricting the account " + tenant.getName());
                try {
                    tenantService.changeState(tenant.getUuid(), Tenant.State.LOCKED.name(),
                            TenantChange.StateChangeCause.PAYMENT_FAILURE.toString(), "Restricted the account through Account Suspension Job");
                } catch (TenantStateChangeFailedException e) {
                    throw new SuspendAccountException(e);
                }
                notifyServiceProvider(
                        tenant,
                        messageSource.getMessage("email.subject.account.lock.due.to.paymentfailure", new String[] { tenant.getName() }, null, LocaleUtils.toLocale(config.getDefaultLocale())),
                        messageSource.getMessage("email.paymentfailed.body", null, null, LocaleUtils.toLocale(config.getDefaultLocale())));
            }

            break;

        // A LOCKED tenant can only move on to SUSPENDED; being past the restriction threshold
        // alone changes nothing further.
        case LOCKED:

            if (dueDays > terminationThreshold) {
                logger.debug("### Handle payment failure: Terminating the account " + tenant.getName());
                try {
                    tenantService.changeState(tenant.getUuid(), Tenant.State.SUSPENDED.name(),
                            TenantChange.StateChangeCause.PAYMENT_FAILURE.toString(), "Suspended the account through Account Suspension Job ");
                } catch (TenantStateChangeFailedException e) {
                    throw new SuspendAccountException(e);
                }
                notifyServiceProvider(
                        tenant,
                        messageSource.getMessage("email.subject.account.terminated.due.to.paymentfailure", new String[] { tenant.getName() }, null, LocaleUtils.toLocale(config
                                .getDefaultLocale())),
                        messageSource.getMessage("email.paymentfailed.body", null, null, LocaleUtils.toLocale(config.getDefaultLocale())));
                break;
            }

            if (dueDays > suspensionThreshold) {
                logger.debug("### Handle payment failure: Suspending the account " + tenant.getName());
                try {
                    tenantService.changeState(tenant.getUuid(), Tenant.State.SUSPENDED.name(),
                            TenantChange.StateChangeCause.PAYMENT_FAILURE.toString(), "Suspended the account through Account Suspension  Job");
                } catch (TenantStateChangeFailedException e) {
                    throw new SuspendAccountException(e);
                }
                notifyServiceProvider(
                        tenant,
                        messageSource.getMessage("email.subject.account.suspended.due.to.paymentfailure", new String[] { tenant.getName() }, null, LocaleUtils.toLocale(config.getDefaultLocale())),
                        messageSource.getMessage("email.paymentfailed.body", null, null, LocaleUtils.toLocale(config.getDefaultLocale())));

            }

            break;

        // Already SUSPENDED tenants get no state change here, only the termination notice on each
        // run while past that threshold.
        case SUSPENDED:
            if (dueDays > terminationThreshold) {
            	 logger.debug("### Handle payment failure: Terminating the account " + tenant.getName());
                 notifyServiceProvider(
                         tenant,
                         messageSource.getMessage("email.subject.account.terminated.due.to.paymentfailure", new String[] { tenant.getName() }, null, LocaleUtils.toLocale(config
                                 .getDefaultLocale())),
                         messageSource.getMessage("email.paymentfailed.body", null, null, LocaleUtils.toLocale(config.getDefaultLocale())));
            }
            break;
            
        // Tenants in any other state are left untouched.
        default:
            break;
        }
        }catch(Exception e) {
        	logger.error("Error occurred during Account Suspension Job for the account : "+tenant.getName(), e);
        }
    }

    /**
     * Emails the tenant owner a payment-failed message with a link to the portal billing page
     * built from the public host settings; restricteddays is the widened grace period and
     * suspendeddays adds the suspension offset, e.g. 13 + 5 = 18, matching the thresholds used in
     * process.
     */
    private void notifyCustomer(Tenant tenant, int restrictionPeriod) {

        if(!sendmail) return;

        Map<String, Object> model = new HashMap<String, Object>();
        User user = tenant.getOwner();
        model.put("user", user);
        model.put("tenant", tenant);
        URL url = new URL(config.getPublicHost(), config.getPublicPort(), config.getContextPath(),
                "/portal/billing", config.isSecure());
        model.put("updateBillingLink", url.toString());
        model.put("restricteddays", restrictionPeriod);
        model.put("suspendeddays", (restrictionPeriod + config.getIntValue(Configuration.Names.com_pelvaro_cpbm_accountManagement_thresholds_paymentFailure_suspensionThreshold)));
        emailService.sendSupportEmail(EmailService.EmailTemplate.PAYMENT_FAILED, model, user);

    }

    public void setBillingAdminService(BillingAdminService billingAdminService) {
        this.billingAdminService = billingAdminService;
    }

    public void setLogger(Logger log) {
        this.logger = log;
    }

    /**
     * Sends the given title and body to the billing-update alias rather than to the tenant; owner
     * and tenant go into the model for the template.
     */
    private void notifyServiceProvider(Tenant tenant, String title, String body) {

        if(!sendmail) return;
        
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("user", tenant.getOwner());
        model.put("tenant", tenant);
        model.put("body", body);
        model.put("subject", title);
        emailService.notify(EmailService.EmailTemplate.PAYMENT_FAILED_NOTIFY, config.getEmailAlias(EmailAlias.BILLING_UPDATE), model);

    }

}
