/*
 * Checks one tenant's month-to-date spend against its spend limit and spend budget, and each
 * user's spend against that user's budget, using the latest entries of the tenant's provisional
 * account statement. process derives today's and the previous figures and hands each pair to
 * checkHolder. checkHolder turns them into percentages, asks decideRange which alert band was
 * newly entered and, for budgets, collects crossed custom subscription alerts before calling
 * action. action records portal events and sends warning mails; for a tenant at 100 percent of its
 * limit it applies the account type's breach action (suspend, lock, alert or auto-pay). A separate
 * credit-exposure marker check mails sales whenever spend reaches a new multiple of the marker
 * amount.
 */
package com.galvedex.billing.job.service.impl;

import com.galvedex.billing.job.service.BillingProcess;
import com.galvedex.internal.service.EmailService;
import com.galvedex.internal.service.EventService;
import com.galvedex.internal.service.NotificationService;
import com.galvedex.model.AccountHolder;
import com.galvedex.model.AccountType;
import com.galvedex.model.Event;
import com.galvedex.model.SpendAlertSubscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantChange;
import com.galvedex.model.User;
import com.galvedex.model.UserAlertPreferences;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.DailyAccountSpend;
import com.galvedex.model.billing.DailyUserSpend;
import com.galvedex.model.billing.SalesLedgerRecord;
import com.galvedex.model.billing.UserSpendSummary;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.EmailAlias;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserAlertPreferencesService;
import com.galvedex.service.UserService;
import com.galvedex.service.billing.BillingService;
import com.galvedex.service.exceptions.JobException;
import com.galvedex.service.exceptions.SpendLimitProcessException;
import com.galvedex.utils.BillingActivityWriter;
import com.galvedex.utils.DateUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spend Limit Service, responsible for keeping track of the charges of the
 * account and triggering events and suspending the accounts based on the
 * threshold. It sends out notifications of different level.
 * 
 */
@Service("spendLimitService")
public class SpendLimitService implements BillingProcess {

	private Logger logger = Logger.getLogger(SpendLimitService.class);
	@Autowired
	private Configuration config;
	@Autowired
	private TenantService tenantService;
	@Autowired
	private UserService userService;
	@Autowired
	private NotificationService notificationService;
	@Autowired
    private EventService eventService;
	@Autowired
	private EmailService emailService;
	  @Autowired
	  private UserAlertPreferencesService userAlertPreferencesService;

	/**
	 * Injected by bean name, so it resolves to the bean registered as billingAdminService, not to
	 * any other BillingService implementation.
	 */
	@Resource(name = "billingAdminService")
	private BillingService billingService;
	/**
	 * Selects which tenant or user amount a check runs against; the display name is placed into
	 * event message arguments and the enum itself goes into the mail model.
	 */
	public enum SpendCheckCriteria {
        SPEND_BUDGET("Budget"),
        SPEND_LIMIT("Limit");
        private String displayName = null;
        private SpendCheckCriteria(String val) {
            displayName = val;
        }
        public String getDisplayName() {
            return this.displayName;
        }
    }

    /**
     * Band returned by decideRange. BELOW_FIRST_THRESHOLD also stands for "no threshold crossed
     * since the previous figure", which makes action skip its band-specific work.
     */
    public enum SpendRange {
        BELOW_FIRST_THRESHOLD,
        FIRST_THRESHOLD_CROSS,
        SECOND_THRESHOLD_CROSS,
        ABOVE_HUNDRED_PERCENT
    }

    /**
     * Entry point for one tenant. Any exception inside the main block is rethrown as
     * SpendLimitProcessException carrying the full stack trace text, and the end line is always
     * written to the activity log once that block has started.
     */
    public void process(String tenantParam)
            throws JobException {
    	Tenant tenant = tenantService.get(tenantParam);
    	// This early return comes before the try, so a terminated tenant leaves no start or end
    	// line in the activity log.
    	if(tenant.getState() == Tenant.State.TERMINATED) {
    		logger.debug("skipping the spend check for this account, as it is already in Terminated state, tenant param: " + tenantParam);
    		return;
    	} else {
	        logger.debug("###### In investigateSpendLimit");
	        BillingActivityWriter.writeln("Starting Spend Calculation ... " + DateUtils.getSimpleDateTimeString(new Date()));
	        try {
	            // The system tenant and suspended tenants are also skipped; these returns still
	            // pass through the finally block.
	            if( tenant.equals( tenantService.getSystemTenant()) || ( tenant.getState() == Tenant.State.TERMINATED || tenant.getState() == Tenant.State.SUSPENDED )) {
	                logger.debug("###### investigateSpend: Skipping tenant " + tenant.getName() + " is terminated or suspended");
	                return;
	            }

	            // A null statement means there is nothing to measure yet, so the tenant is skipped
	            // rather than treated as zero spend.
	            AccountStatement accountStatement = billingService.getOrCreateProvisionalAccountStatement(tenant);
	            if (accountStatement == null) {
	                logger.debug("###No account statement found for tenant : " + tenant.getId() + ". Probably tenant is created today. Returning...");
	                return;
	            }

	            List<DailyAccountSpend> dailyAccountSpendList = accountStatement.getDailyAccountSpend();
	            // With no daily entries there is no "today" to compare, so no checks or alerts
	            // run.
	            if (dailyAccountSpendList.size() == 0) {
	                logger.debug("No daily account spend statements found for tenant : " + tenant.getId());
	                return;
	            }

	            // The last daily entry is taken as today's, so the list is assumed to be in date
	            // order.
	            DailyAccountSpend dailyAccountSpend = dailyAccountSpendList.get(dailyAccountSpendList.size() - 1);

	            //checking for spend limit
	            BigDecimal tenantCurrentUsage = dailyAccountSpend.getSpendToMonth(); //cumulative for checking against spend budget
	            // The previous usage is month-to-date minus today's spend. For example,
	            // spendToMonth 900 and spendToday 150 give old usage 750, so a budget threshold
	            // counts as crossed only if it lies in (750, 900] as a percentage.
	            BigDecimal tenantOldUsage = tenantCurrentUsage.subtract(dailyAccountSpend.getSpendToday());
	            
	            DailyAccountSpend yesterdaysAccountSpend = null;
	            // For the limit check, final charges are compared with the previous day's final
	            // charges, not with a value derived by subtraction.
	            BigDecimal tenantCurrentSpend = dailyAccountSpend.getFinalCharges(); //cumulative for spend limit
	            BigDecimal tenantOldSpend = BigDecimal.ZERO;
				// On the first day of the statement there is no earlier entry, so the old spend
				// stays zero and any threshold up to the current percentage counts as crossed
				// today.
				if (dailyAccountSpendList.size() > 1) {
					yesterdaysAccountSpend = dailyAccountSpendList.get(dailyAccountSpendList.size() - 2);
					tenantOldSpend = yesterdaysAccountSpend.getFinalCharges();
	            }

	           //trial accounts use raw spend for spend limit verification
	           if (tenant.getAccountType().isTrial()) {
	        	   // Trial accounts use raw spend for both the limit figures and the budget
	        	   // figures, replacing all four values above.
	        	   tenantCurrentSpend = dailyAccountSpend.getRawSpendToMonth(); 
	        	   tenantOldSpend = tenantCurrentSpend.subtract(dailyAccountSpend.getRawSpendToday());
	        	   //and for spend budget verification
	        	   tenantCurrentUsage = dailyAccountSpend.getRawSpendToMonth();
				   tenantOldUsage = tenantCurrentUsage.subtract(dailyAccountSpend.getRawSpendToday());
	           }

			   //Cap the current spend at the final charges of the statement
			   if (!tenant.getAccountType().isTrial() && tenantCurrentSpend.compareTo(accountStatement.getFinalCharges()) > 0) {
				   // Caps the current limit figure at the statement's final charges. For example,
				   // a daily final charge of 1200 against statement charges of 1100 is checked as
				   // 1100.
				   tenantCurrentSpend = accountStatement.getFinalCharges();
	           }

	            BillingActivityWriter.write(" \n-------\n " + tenant.getAccountId() + " | Current Usage: " +  tenantCurrentUsage + " | Old Usage: " + tenantOldUsage+ " | Limit: " + tenant.getSpendLimit() + " | Budget: " + tenant.getSpendBudget() + " | State: " + tenant.getState()
	                            + " | CreditBreachAction: " + tenant.getAccountType().getCreditExposureBreach() + " | AutoPayRequired: " + tenant.getAccountType().isAutoPayRequired()
	                            + " \n");
        		
	            logger.debug("###### investigateSpend: tenant " + tenant.getAccountId());
	           
	            // The limit check runs before the budget check. Any suspension or lock applied by
	            // the limit check happens before the budget alerts are evaluated.
	            checkHolder(tenant, tenant.getSpendLimit(), tenantCurrentSpend, tenantOldSpend, SpendCheckCriteria.SPEND_LIMIT);
	            checkHolder(tenant, tenant.getSpendBudget(), tenantCurrentUsage, tenantOldUsage, SpendCheckCriteria.SPEND_BUDGET);
	            // The marker check and all per-user budget checks run only when the account type
	            // defines a positive credit-exposure amount for the tenant's currency.
	            BigDecimal creditExposureLimit = tenant.getAccountType().getLimitCreditExposure(tenant.getCurrency().getCurrencyCode());
	            if (creditExposureLimit != null && creditExposureLimit.compareTo(BigDecimal.ZERO) > 0 ) {
	                checkForCreditExposureMarker(tenant, tenantCurrentSpend, tenantOldSpend);
	                // The filter passed here is the tenant id, so the loop covers the users of
	                // this tenant.
	                List<User> users = userService.list(0, 0, null, null, false, null, tenant.getId().toString(), null);
	                for (User user : users) {
	                    BillingActivityWriter.write(" \n User: " + user.getUsername() + " \n");
	                    
	                    // A user without a spend summary or daily entries is logged and skipped so
	                    // the remaining users are still checked.
	                    UserSpendSummary userSpendSummary = accountStatement.getSpendSummaryByUser(user);
	                    if (userSpendSummary == null) {
	                        logger.error("No user spend summary found for tenant : " + tenant.getId() + "and user : " + user.getId());
	                        continue;
	                    }
	                    List<DailyUserSpend> dailyUserSpendList = userSpendSummary.getDailyUserSpend();
	                    if (dailyUserSpendList.size() == 0) {
	                        logger.error("No daily user spend statements found for tenant : " + tenant.getId() + "and user : " + user.getId());
	                        continue;
	                    }

	                    // As for the tenant, the last daily user entry is treated as today's, and
	                    // the old usage is month-to-date minus today's spend.
	                    DailyUserSpend dailyUserSpend = dailyUserSpendList.get(dailyUserSpendList.size() - 1);

	                    BigDecimal userCurrentUsage = dailyUserSpend.getSpendToMonth();
	                    BigDecimal userOldUsage = userCurrentUsage.subtract(dailyUserSpend.getSpendToday());

	                    //trial accounts use raw spend for spend budget verification
	                    if (user.getTenant().getAccountType().isTrial()) {
		                    // Raw spend replaces charged spend for trial tenants, matching the
		                    // tenant-level budget figures.
		                    userCurrentUsage = dailyUserSpend.getRawSpendToMonth();
		                    userOldUsage = userCurrentUsage.subtract(dailyUserSpend.getRawSpendToday());
	                    }

	                    // Users only get budget checks; limit enforcement and breach actions apply
	                    // at tenant level.
	                    checkHolder(user, user.getSpendBudget(), userCurrentUsage, userOldUsage, SpendCheckCriteria.SPEND_BUDGET);
	                }
	            }

	        } catch (Exception e) {
	            logger.debug("#### in investigateSpendLimit of SpendLimitService : error occured", e);
	            BillingActivityWriter.writeln("\n Error while Spend Calculation");
	            // The stack trace is rendered to text so it travels as the message of the wrapping
	            // exception.
	            StringWriter sw = new StringWriter();
	            PrintWriter pw = new PrintWriter(sw);
	            e.printStackTrace(pw);
	            throw new SpendLimitProcessException(sw.toString(), e);
	        } finally {
	            // Runs after the early returns inside the try as well as after errors, so each
	            // started calculation is closed in the log.
	            BillingActivityWriter.writeln("End Spend Calculation : " + DateUtils.getSimpleDateTimeString(new Date()));
	        }
    }
    }

    /**
     * Counts how many whole marker amounts the old and current spend each contain and mails sales
     * only when the count goes up. For example, with scale 2 figures and a marker of 1000, old
     * 1950.00 gives step 1 and current 2010.00 gives step 2, so one mail is sent; a drop in spend
     * sends nothing.
     */
    private void checkForCreditExposureMarker(Tenant tenant, BigDecimal curUsage , BigDecimal oldUsage) {
        BigDecimal defaultAmout = tenant.getAccountType().getLimitCreditExposure(tenant.getCurrency().getCurrencyCode());
        if (defaultAmout != null && defaultAmout.compareTo(BigDecimal.ZERO) > 0) {
            // divide rounds half up and keeps the scale of the dividend.
            // intValue then drops the fraction, so the step is the floor of the rounded quotient.
            int oldstep = oldUsage.divide(defaultAmout, RoundingMode.HALF_UP).intValue();
            int newstep = curUsage.divide(defaultAmout, RoundingMode.HALF_UP).intValue();
            // The mail fires once per run even when several markers are passed at once, for
            // example going from step 1 to step 4.
            if (oldstep != newstep && newstep > oldstep) {
                //Difference in step means value of marker has increased and sales needs to be alerted.
                BillingActivityWriter.writeln(" Credit exposure marker crossed, sending mail to Sales, NewStep: " + newstep + " | OldStep: " + oldstep + " | Marker Amount: " + defaultAmout);
                User tenantOwner = tenant.getOwner();
                Map<String, Object> model = new HashMap<String, Object>();
                model.put("user", tenantOwner);
                model.put("tenant", tenant);
                model.put("currentUsage", curUsage);

               // A mail failure is logged and swallowed so the rest of the spend check continues.
               try {
            	   emailService.notify(EmailService.EmailTemplate.CREDIT_EXPOSURE_MARKER_LEVEL, config.getEmailAlias(EmailAlias.SALES), model);
               } catch (Exception e) {
            	   logger.error("### spend limit processing , error while.. sending mail : limit credit exposure marker , account Id" + tenant.getAccountId() , e);
               }
            }
        }
    }

    /**
     * Charges one spend limit for each whole multiple of the limit newly reached. Integer parts
     * are used throughout. For example, with limit 500, old 480.75 gives step 0 and current
     * 1020.30 gives step 2, so the amount is 2 × 500 = 1000. Zero is returned when the limit is
     * missing or not positive, or when no new multiple was reached.
     */
    public BigDecimal getAutoPayAmount(Tenant tenant, BigDecimal curUsage , BigDecimal oldUsage) {
        BigDecimal autoPayAmount = BigDecimal.ZERO;
        BigDecimal spendLimit = tenant.getSpendLimit();
        if (spendLimit != null && spendLimit.compareTo(BigDecimal.ZERO) > 0) {
            // These are integer divisions of the truncated values, so fractions of both usage and
            // limit are dropped before the step is computed.
            int oldstep = oldUsage.intValue() / spendLimit.intValue();
            int newstep = curUsage.intValue() / spendLimit.intValue();
            int stepdiff = newstep - oldstep;
            autoPayAmount = spendLimit.multiply(new BigDecimal(stepdiff));
            BillingActivityWriter.writeln(" \n Auto Pay amount: " + autoPayAmount + " | old step: " + oldstep + " | new step: " + newstep);
            logger.debug(" Auto Pay amount: " + autoPayAmount  + " | old step: " + oldstep + " | new step: " + newstep);
        }
        return autoPayAmount;
    }

    /**
     * Runs one criterion for one holder: computes the percentages, picks the band, gathers budget
     * custom alerts, and calls action once, or twice when the holder is already at 100 percent or
     * more without crossing 100 in this run.
     */
    private void checkHolder(AccountHolder accountHolder, BigDecimal spendAmount, BigDecimal curUsage, BigDecimal oldUsage, SpendCheckCriteria criteria) {
        double curPercent = calculatePercent(curUsage, spendAmount);
        double oldPercent = calculatePercent(oldUsage, spendAmount);
        SpendRange range = decideRange(curPercent, oldPercent);
        BillingActivityWriter.writeln(" Criteria: " + criteria + " | CurrentPercent: " + curPercent + " | OldPercent: " + oldPercent + " | Range Crosser: "
                + range);

        // -1 means "no custom alert crossed"; action tests for exactly this value.
        double maximumCustomAlertPercentCrossedInTheDay = -1;

        // Custom subscription alerts are defined against budgets only, so limit checks never
        // report them.
        if (criteria == SpendCheckCriteria.SPEND_BUDGET) {
            maximumCustomAlertPercentCrossedInTheDay = checkSubscriptions(accountHolder, oldUsage, curUsage, spendAmount);
        }

        // For a range that was not crossed, this call still sends budget mail and events if a
        // custom alert was crossed.
        action(accountHolder, range, curPercent, criteria, maximumCustomAlertPercentCrossedInTheDay, curUsage, oldUsage);
        //still at or above 100 percent without crossing it today: run the 100 percent action as well
        if (accountHolder instanceof Tenant && ((Tenant) accountHolder).getState() == Tenant.State.ACTIVE && curPercent >= 100
                            && range != SpendRange.ABOVE_HUNDRED_PERCENT) {
            // Re-running with the 100 percent band repeats the 100 percent event and breach action
            // on each run while the tenant stays active. For example, old 120 percent and current
            // 130 percent cross no threshold, yet the 100 percent action runs again. A locked or
            // otherwise non-active tenant does not get the repeat.
            range = SpendRange.ABOVE_HUNDRED_PERCENT;
            action(accountHolder, range, curPercent, criteria, maximumCustomAlertPercentCrossedInTheDay, curUsage, oldUsage);

        } else if (accountHolder instanceof User && curPercent >= 100 && range != SpendRange.ABOVE_HUNDRED_PERCENT) {
            // Users get the same repeat without any state condition, so the 100 percent mail goes
            // out on every run while they stay over budget.
            range = SpendRange.ABOVE_HUNDRED_PERCENT;
            action(accountHolder, range, curPercent, criteria, maximumCustomAlertPercentCrossedInTheDay, curUsage, oldUsage);
        }
        //send credit threshold notification
        if(criteria == SpendCheckCriteria.SPEND_LIMIT && accountHolder instanceof Tenant) {
            // The credit alert percentage is configured separately from the budget thresholds and
            // fires only on the run in which it is crossed, and only for the tenant limit check.
            double creditThreshold = config.getIntValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_spendLimit_creditAlert);
            if(creditThreshold > oldPercent && creditThreshold <= curPercent ){
                BillingActivityWriter.writeln(" Credit Limit threshold crossed , Credit Threshold: " + creditThreshold);
                sendCreditEmail(accountHolder, creditThreshold, curPercent);
            }
        }
    }

    /**
     * Reports only the highest band the current percentage sits in, and only if at least one of
     * the first threshold, second threshold or 100 lies in (old, current]. For example, with
     * thresholds 80 and 90, old 75 and current 92 cross both, and the result is
     * SECOND_THRESHOLD_CROSS. Old 92 and current 95 cross nothing and give BELOW_FIRST_THRESHOLD.
     */
    private SpendRange decideRange(double curPercent, double oldPercent) {
        logger.debug("###### In decideRange");
        boolean rangeCrossed = false;
        SpendRange range = SpendRange.BELOW_FIRST_THRESHOLD;
        logger.debug("###### decideRange: last day% " + oldPercent + " today% " + curPercent);

        // The configured thresholds are integers widened to double; the bands below assume the
        // first threshold is lower than the second and both are below 100.
        double firstThreshold = config.getIntValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_spendBudget_firstAlert);
        double secondThreshold = config.getIntValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_spendBudget_secondAlert);

        // The lower bound is strict and the upper bound inclusive, so a threshold equal to the old
        // percentage is not crossed again while one equal to the current percentage is.
        if ((firstThreshold > oldPercent && firstThreshold <= curPercent)
                || (secondThreshold > oldPercent && secondThreshold <= curPercent) || (100 > oldPercent && 100 <= curPercent))
        {
            rangeCrossed = true;
            logger.debug("###### decideRange : some range is crossed: ");
        } else {
            logger.debug("###### decideRange : No range is crossed: ");
        }

        // When nothing is crossed the default band is kept, even if the current percentage is
        // already above a threshold.
        if (rangeCrossed) {
            // Calculate Currently in which range user is crossed
            if (curPercent < firstThreshold) {
                range = SpendRange.BELOW_FIRST_THRESHOLD;
            } else if (curPercent >= firstThreshold && curPercent < secondThreshold) {
                range = SpendRange.FIRST_THRESHOLD_CROSS;
            } else if (curPercent >= secondThreshold && curPercent < 100) {
                range = SpendRange.SECOND_THRESHOLD_CROSS;
            } else if (curPercent >= 100) {
                range = SpendRange.ABOVE_HUNDRED_PERCENT;
            }
        }

        logger.debug("###### decideRange : range is " + range);
        logger.debug("###### Out decideRange");

        return range;
    }

    /**
     * Acts on one band. The switch sets the threshold and, for 100 percent, records an event and
     * applies the breach action. The budget block after it records a threshold or custom-alert
     * event and sends the budget mail. The usage figures are used only for the auto-pay amount and
     * for event arguments.
     */
    private void action(AccountHolder accountHolder, SpendRange range, Double percentConsumption, SpendCheckCriteria criteria,
            double maximumCustomAlertPercentCrossedInTheDay, BigDecimal curUsage , BigDecimal oldUsage) {
        logger.debug("###### In action");
        String subject = "";
        String subjectArgs = "";
        String message = "";
        String messageArgs = "";
        double threshold = 0.0;

        // FIRST and SECOND only set the threshold used by the budget block below;
        // BELOW_FIRST_THRESHOLD leaves it at 0.
        switch (range) {

        case FIRST_THRESHOLD_CROSS:
            threshold = config.getIntValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_spendBudget_firstAlert);
            break;
        case SECOND_THRESHOLD_CROSS:
            threshold = config.getIntValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_spendBudget_secondAlert);
            break;
        case ABOVE_HUNDRED_PERCENT:
            // The "spend.alert" event is recorded for every holder reaching this band, for both
            // criteria, before any breach action.
            threshold = 100;
            message = "spend.alert";
	        Event.Scope eventScope = null;
	        if(accountHolder instanceof Tenant){
	            Tenant tenant = (Tenant) accountHolder;
	            messageArgs = tenant.getName() + " : " + tenant.getParam() + "," + criteria.getDisplayName();
	            eventScope = Event.Scope.ACCOUNT;
	        } else if(accountHolder instanceof User){
	            User user = (User) accountHolder;
	            messageArgs = user.getUsername() + "," + criteria.getDisplayName();
	            eventScope = Event.Scope.USER;
	        }
	        eventService.createEvent(new Date(), accountHolder, message, messageArgs, Event.Source.PORTAL, eventScope, Event.Category.ACCOUNT_SPEND, Event.Severity.ALERT, true);
            
            // Every breach action except ALERT runs only for the limit criterion. For the budget
            // criterion, a tenant whose action is not ALERT gets only the event above and the
            // budget mail below.
            if (accountHolder instanceof Tenant) {
                Tenant tenant = (Tenant) accountHolder;
                if (tenant.getAccountType().getCreditExposureBreach() == AccountType.SpendBreachAction.SUSPEND
                        && criteria == SpendCheckCriteria.SPEND_LIMIT) {
                    // Suspension changes the tenant state before the mails, and process skips
                    // suspended tenants on later runs.
                    tenantService.changeState(tenant.getUuid(), "SUSPENDED", null, "Spend Limit crossed 100 percent");
                    logger.debug("###### action : before sending suspension mail");
                    sendSuspensionEmail(tenant);
                } else if (tenant.getAccountType().getCreditExposureBreach() == AccountType.SpendBreachAction.RESTRICT
                        && criteria == SpendCheckCriteria.SPEND_LIMIT) {
                    // Locking records the spend-limit-breached cause; a locked tenant is no longer
                    // active, so checkHolder stops repeating the 100 percent action for it.
                    tenantService.changeState(tenant.getUuid(), "LOCKED", TenantChange.StateChangeCause.SPENDLIMIT_BREACHED.toString(),
                                    "Locked by 'Restrict' action taken for breaching the Spend");
                } else if (tenant.getAccountType().getCreditExposureBreach() == AccountType.SpendBreachAction.ALERT) {
                    logger.debug("###### action : before sending 100% cross mail for tenant");
                    // Sending spendlimit emails
	                sendSpendLimitEmail(accountHolder, threshold, percentConsumption, criteria);

                    //Sending email to SALES
                    if (criteria == SpendCheckCriteria.SPEND_LIMIT) {
                        // Sales are told only about limit breaches; an ALERT tenant over budget
                        // gets the owner mail alone.
                        sendSpendBreachAlertEmail(accountHolder);
                    }
                } else if (tenant.getAccountType().getCreditExposureBreach() == AccountType.SpendBreachAction.ALERT_INTERNAL
                                    && criteria == SpendCheckCriteria.SPEND_LIMIT) {
                    //Sending email to SALES
                    sendSpendBreachAlertEmail(accountHolder);
                } else if (tenant.getAccountType().getCreditExposureBreach() == AccountType.SpendBreachAction.AUTO_PAY
                                    && criteria == SpendCheckCriteria.SPEND_LIMIT) {
                    // Auto-pay applies only when the account type requires it; otherwise the ALERT
                    // mails are sent instead.
                    if (tenant.getAccountType().isAutoPayRequired()) {
                        logger.debug("###### action : businessTransaction auto payment");
                        //Sending businessTransaction
                        BigDecimal autoPayAmount = getAutoPayAmount(tenant, curUsage, oldUsage);
                        // No payment is recorded when no new multiple of the limit was reached,
                        // for example on repeat runs while usage stays between the same multiples.
                        if (autoPayAmount.compareTo(BigDecimal.ZERO) > 0) {
                            billingService.addPaymentOrCredit(tenant, autoPayAmount, SalesLedgerRecord.Type.AUTO,
                                            "Auto-payment triggered on reaching spend limit. SL: " + tenant.getSpendLimit() + " CB: " + curUsage + " OB: " + oldUsage, null);
                        }
                    } else {
                        logger.debug("###### action : before sending 100% cross mail for tenant");
                        logger.error("Configuration error: Auto pay spend breach action for non auto pay required account type, falling back to ALERT");
                        // Sending spendlimit emails
                        sendSpendLimitEmail(accountHolder, threshold, percentConsumption, criteria);

                        //Sending email to SALES
                        if (criteria == SpendCheckCriteria.SPEND_LIMIT) {
                            sendSpendBreachAlertEmail(accountHolder);
                        }
                    }
                }
            } else if (accountHolder instanceof User) {
                // Users have no breach action; reaching 100 percent of their budget only triggers
                // the warning mail.
                logger.debug("###### action : before sending 100% cross mail for user");
                //sending mails to users
                sendSpendLimitEmail(accountHolder, threshold, percentConsumption, criteria);
            }
            break;
        }
        // Budget notifications go out for any crossed band or any crossed custom alert. Limit
        // checks below 100 percent produce no event or mail here.
        if ((criteria == SpendCheckCriteria.SPEND_BUDGET)
                && (range == SpendRange.FIRST_THRESHOLD_CROSS || range == SpendRange.SECOND_THRESHOLD_CROSS
                || range == SpendRange.ABOVE_HUNDRED_PERCENT || (maximumCustomAlertPercentCrossedInTheDay != -1))) {
            // Skips the event when neither a band threshold nor a custom alert applies, which can
            // happen only when a configured threshold is 0.
            if (threshold != 0 || maximumCustomAlertPercentCrossedInTheDay != -1) {
                Event.Scope scope = null;
                // The custom event wins only when its percentage is above the band threshold. For
                // example, band 80 with custom 85 reports the custom 85, while custom 75 with band
                // 80 reports the standard 80; with no crossed band the threshold is 0, so any
                // custom alert wins.
                if(maximumCustomAlertPercentCrossedInTheDay > threshold) {
                    subject = "custom.spend.notification";
                    if(accountHolder instanceof Tenant){
                        Tenant tenant = (Tenant) accountHolder;
                        subjectArgs = tenant.getName() + " : " + tenant.getParam() + "," + curUsage + "," + maximumCustomAlertPercentCrossedInTheDay;
                        scope = Event.Scope.ACCOUNT;
                    } else if(accountHolder instanceof User){
                        User accUser = (User) accountHolder;
                        subjectArgs = accUser.getUsername() + "," + curUsage + "," + maximumCustomAlertPercentCrossedInTheDay;
                        scope = Event.Scope.USER;
                    }		    
                }else{
                    subject = "spend.threshold.crossed";
                    if(accountHolder instanceof Tenant){
                        Tenant tenant = (Tenant) accountHolder;
                        subjectArgs = tenant.getName() + " : " + tenant.getParam() + "," + criteria.getDisplayName() + "," + threshold;
                        scope = Event.Scope.ACCOUNT;
                    } else if(accountHolder instanceof User){
                        User user = (User) accountHolder;
                        subjectArgs = user.getUsername() + "," + criteria.getDisplayName() + "," + threshold;
                        scope = Event.Scope.USER;
                    }		    	
                }

                eventService.createEvent(new Date(), accountHolder, subject, subjectArgs, Event.Source.PORTAL, scope, Event.Category.ACCOUNT_SPEND, Event.Severity.ALERT, true);
            }
            logger.debug("###### action : before sending range cross mail");
            // The mail reports the higher of the band threshold and the crossed custom percentage,
            // matching the choice made for the event.
            double thresholdToBeReportedInMail = threshold;
            if(maximumCustomAlertPercentCrossedInTheDay > thresholdToBeReportedInMail) {
            	thresholdToBeReportedInMail = maximumCustomAlertPercentCrossedInTheDay;
            }
            sendSpendBudgetEmail(accountHolder, thresholdToBeReportedInMail, percentConsumption, criteria);
        }

        logger.debug("###### Out action");
    }

    /**
     * Sends the credit alert to the billing update alias, not to the owner; nothing is sent when
     * the tenant has no owner.
     */
    private void sendCreditEmail(AccountHolder accountHolder, Double threshold, Double curPercent) {
        logger.debug("###### In sendEmail: percent " + curPercent.toString());
        BillingActivityWriter.writeln("  Sending Credit mail to Billing Update ...");

        // Rounds half up to two decimals for display; for example 83.456 becomes "83.46".
        String formattedPercent = (new BigDecimal(curPercent)).setScale(2, RoundingMode.HALF_UP).toString();

        User accountOwner = ((Tenant) accountHolder).getOwner();

        if (accountOwner != null) {
            Map<String, Object> model = new HashMap<String, Object>();
            model.put("user", accountOwner);
            model.put("tenant", accountOwner.getTenant());
            model.put("threshold", threshold);
            model.put("percentConsumption", formattedPercent);

            try {
                emailService.notify(EmailService.EmailTemplate.CREDIT_LIMIT_CREDIT_NOTIFY, config.getEmailAlias(EmailAlias.BILLING_UPDATE), model);
            } catch (Exception e) {
                logger.error("Error found ... " , e);
                logger.error("### spendlimit process, error while sending mail SPEND_LIMIT_CREDIT_NOTIFY, account Id" + accountOwner.getTenant().getAccountId());
            }
        }

        logger.debug("###### Out sendEmail: for account owner" + (accountOwner != null ? accountOwner.getUsername() : null));
    }

    /**
     * Sends the breach notice to the sales alias. The model takes the tenant from the owner, and
     * nothing is sent when the owner is missing.
     */
    private void sendSpendBreachAlertEmail(AccountHolder accountHolder) {
        logger.debug("###### In sendSpendBreachAlertEMail: percent ");
        BillingActivityWriter.writeln("  Sending Credit mail to Sales ...");

        User accountOwner = ((Tenant) accountHolder).getOwner();

        if (accountOwner != null) {
            Map<String, Object> model = new HashMap<String, Object>();
            model.put("user", accountOwner);
            model.put("tenant", accountOwner.getTenant());
            try {
            	emailService.notify(EmailService.EmailTemplate.CREDIT_LIMIT_BREACH_ALERT, config.getEmailAlias(EmailAlias.SALES), model);
            } catch (Exception e) {
                logger.error("### spendlimit process, error while sending mail SPEND_LIMIT_BREACH_ALERT, account Id"
                        + accountOwner.getTenant().getAccountId(), e);
            }
        }

        logger.debug("###### Out sendEmail: for account owner" + (accountOwner != null ? accountOwner.getUsername() : null));
    }

    /**
     * A tenant's mail goes to its owner and a user's mail to the user; any additional addresses
     * come from that person's alert preferences.
     */
    private void sendSpendBudgetEmail(AccountHolder accountHolder, Double threshold, Double curPercent, SpendCheckCriteria criteria) {
        logger.debug("###### In sendEmail: percent " + curPercent.toString());
        BillingActivityWriter.writeln("  Sending warning mail(s) to user  concerned ...");
        // Truncates the percent text to one decimal place instead of rounding; for example 87.56
        // becomes "87.5".
        String formattedPercent = curPercent.toString().substring(0, curPercent.toString().indexOf(".") + 2);

        User user = null;
        if(accountHolder instanceof Tenant) {
            user = ((Tenant) accountHolder).getOwner();
        }else if(accountHolder instanceof User) {
            user = (User) accountHolder;
        }
        
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("user", user);
        model.put("threshold", threshold);
        model.put("percentConsumption", formattedPercent);
        model.put("criteria", criteria);
        try {
        	
	    	List<UserAlertPreferences> alertsPrefs = new ArrayList<UserAlertPreferences>();
	    	alertsPrefs = userAlertPreferencesService.listUserAlertPreferences(user);
	    	String[] toEmailAddresses = null;
	    	// With preferences present, the mail goes to every preference address and the holder's
	    	// own address in one send; otherwise it goes to the holder alone.
	    	if(alertsPrefs != null && alertsPrefs.size() > 0){
	    		// One extra slot is reserved for the holder's email, which is filled after the
	    		// loop; two preferences give an array of three.
	    		toEmailAddresses = new String[alertsPrefs.size()+1];
	    		int i = 0;
    			for(UserAlertPreferences pref : alertsPrefs){
    				toEmailAddresses[i++] = pref.getEmailAddress();
    			}
    			toEmailAddresses[i] = user.getEmail();
	    		
				emailService.sendSupportEmail(EmailService.EmailTemplate.SPEND_BUDGET_WARNING, model, toEmailAddresses, null);
	    	} else {
	    		emailService.sendSupportEmail(EmailService.EmailTemplate.SPEND_BUDGET_WARNING, model, user);
	    	}
        } catch (Exception e) {
        	logger.error("error while sending mail SPEND_BUDGET_WARNING , username " + user.getUsername(), e);
        }

        logger.debug("###### Out sendEmail: to username" + user.getUsername());
    }

    /**
     * Same recipient and formatting rules as the budget mail, but uses the credit limit warning
     * template. action calls it at 100 percent for both criteria.
     */
    private void sendSpendLimitEmail(AccountHolder accountHolder, Double threshold, Double curPercent, SpendCheckCriteria criteria) {
        logger.debug("###### In sendEmail: percent " + curPercent.toString());
        BillingActivityWriter.writeln("  Sending warning mail(s) to user  concerned ...");
        String formattedPercent = curPercent.toString().substring(0, curPercent.toString().indexOf(".") + 2);

        User user = null;
        if(accountHolder instanceof Tenant) {
            user = ((Tenant) accountHolder).getOwner();
        }else if(accountHolder instanceof User) {
            user = (User) accountHolder;
        }
        
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("user", user);
        model.put("threshold", threshold);
        model.put("percentConsumption", formattedPercent);
        model.put("criteria", criteria);
        try {
        	
	    	List<UserAlertPreferences> alertsPrefs = new ArrayList<UserAlertPreferences>();
	    	alertsPrefs = userAlertPreferencesService.listUserAlertPreferences(user);
	    	String[] toEmailAddresses = null;
	    	if(alertsPrefs != null && alertsPrefs.size() > 0){
	    		toEmailAddresses = new String[alertsPrefs.size()+1];
	    		int i = 0;
    			for(UserAlertPreferences pref : alertsPrefs){
    				toEmailAddresses[i++] = pref.getEmailAddress();
    			}
    			toEmailAddresses[i] = user.getEmail();
	    		
				emailService.sendSupportEmail(EmailService.EmailTemplate.CREDIT_LIMIT_WARNING, model, toEmailAddresses, null);
	    	} else {
	    		emailService.sendSupportEmail(EmailService.EmailTemplate.CREDIT_LIMIT_WARNING, model, user);
	    	}
        } catch (Exception e) {
        	logger.error("error while sending mail CREDIT_LIMIT_WARNING , username " + user.getUsername(), e);
        }

        logger.debug("###### Out sendEmail: to username" + user.getUsername());
    }

    /**
     * Informs the owner of the suspension, then sales.
     */
    private void sendSuspensionEmail(Tenant tenant) {
        logger.debug("###### In sendSuspensionEmail");
        BillingActivityWriter.writeln("  Sending Suspension mail to Sales and account owner ...");

        User tenantOwner = tenant.getOwner();
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("user", tenantOwner);
        model.put("tenant", tenant);

        try {
        	emailService.sendSupportEmail(EmailService.EmailTemplate.CREDIT_LIMIT_CROSSED_SERVICE_SUSPENDED, model,
            		tenantOwner);
        } catch (Exception e) {
        	logger.error("error while sending mail CREDIT_LIMIT_CROSSED_SERVICE_SUSPENDED , email " + tenantOwner.getEmail());
        	logger.error("Error found ... " , e);
        }

        // The two sends are in separate try blocks so a failure of the owner mail does not stop
        // the sales notification.
        try {
        	emailService.notify(EmailService.EmailTemplate.CREDIT_LIMIT_CROSSED_SERVICE_SUSPENDED_NOTIFICATION,
            		config.getEmailAlias(EmailAlias.SALES), model);
        } catch (Exception e) {
        	logger.error("error while sending mail CREDIT_LIMIT_CROSSED_SERVICE_SUSPENDED_NOTIFICATION , email " + config.getEmailAlias(EmailAlias.SALES));
        	logger.error("Error found ... " , e);
        }

        logger.debug("###### Out sendSuspensionEmail");
    }

    /**
     * Returns the highest custom alert percentage lying in (old, current], or -1 if none does. For
     * example, subscriptions at 50, 70 and 95 with old 45 and current 72 percent return 70.
     * Subscriptions without a percentage are ignored.
     */
    private double checkSubscriptions(AccountHolder accountHolder, BigDecimal oldSpend, BigDecimal totalSpend, BigDecimal spendBudget) {
        logger.debug("###### In checkSubscriptions: type " + accountHolder.getAccountHolderType() + " id:" + accountHolder.getId());

        double maximumSubscriptionPercent = -1;
        List<SpendAlertSubscription> subscriptions = notificationService.getSubscriptionsOnAccountHolder(accountHolder);
        for (SpendAlertSubscription subscription : subscriptions) {
            if (subscription.getPercentage() != null) {
                logger.debug("####totalSpend" + totalSpend + " percentage " + subscription.getPercentage());
                
                // Both percentages are computed the same way as in checkHolder, so custom alerts
                // and bands are compared on the same scale.
                double curPercent = calculatePercent(totalSpend, spendBudget);
                double oldPercent = calculatePercent(oldSpend, spendBudget);
                
                double alertPercent = subscription.getPercentage().doubleValue();
                if (alertPercent > oldPercent && alertPercent <= curPercent) {
                	BillingActivityWriter.writeln(" Custom Alert found to be crossed, At value of: " + alertPercent);
                    if(alertPercent > maximumSubscriptionPercent) {
                        maximumSubscriptionPercent = alertPercent;
                    }
                }
            }
        }
        logger.debug("###### Out checkSubscriptions");
        return maximumSubscriptionPercent;
    }

    /**
     * Returns 0 when either amount is null or the limit is not positive, so a holder without a
     * limit or budget never crosses any threshold.
     */
    private double calculatePercent(BigDecimal usage, BigDecimal spendLimit) {
        double percent = 0;
        if (spendLimit != null && usage != null && spendLimit.compareTo(BigDecimal.ZERO) > 0) {
            // The result keeps the scale of the usage, since multiplying by 100 adds no scale. For
            // example, 450.00 against 600 gives 75.00, but 455 with scale 0 gives 75.83 rounded
            // half up to 76.
            percent = usage.multiply(BigDecimal.valueOf(100)).divide(spendLimit, RoundingMode.HALF_UP).doubleValue();
        }
        return percent;
    }
}
