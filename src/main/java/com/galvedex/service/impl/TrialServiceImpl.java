/*
 * Manages trial accounts: registration from a trial code, paging through trials that are neither
 * expired nor converted, suspension, termination, and a per-account expiry check. Suspension and
 * termination change the tenant's state through TenantService, and suspension also publishes an
 * application event and records an alert Event. investigateTrialExpiry compares day counts to and
 * past the expiry date with configured thresholds to choose whether to warn, suspend or terminate.
 * The context, actorService and config it uses are inherited from AbstractService.
 */
package com.galvedex.service.impl;

import com.galvedex.event.PortalEvent;
import com.galvedex.event.TrialExpiryWarning;
import com.galvedex.event.TrialSuspended;
import com.galvedex.event.listeners.EventQueue;
import com.galvedex.internal.service.EventService;
import com.galvedex.model.Event;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantPromotion;
import com.galvedex.model.TrialAccount;
import com.galvedex.persistence.TrialAccountDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.DateTimeService;
import com.galvedex.service.PromotionService;
import com.galvedex.service.TenantService;
import com.galvedex.service.TrialService;
import com.galvedex.service.exceptions.TrialCodeInvalidException;
import com.galvedex.service.exceptions.TrialMaxAccountReachedException;
import com.galvedex.utils.DateUtils;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("trialService")
public class TrialServiceImpl extends AbstractService implements TrialService {

    private static final Logger logger = Logger.getLogger(TrialServiceImpl.class);

    @Autowired
    private TrialAccountDAO trialAccountDAO;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private PromotionService promotionService;

    @Autowired
    private EventQueue eventQueue;

    @Autowired
    private EventService eventService;

    @Autowired
    private DateTimeService dateTimeService;

    @Override
    @Transactional
    public TrialAccount registerTrialAccount(String trialCode, Tenant tenant) throws TrialCodeInvalidException,
            TrialMaxAccountReachedException {
        logger.debug("###Entering in registerTrialAccount method.");

        // The trial code becomes a tenant promotion, and the promotion's end date becomes the
        // trial's expiry date.
        TenantPromotion tenantDiscount = promotionService.createTenantPromotion(trialCode, tenant);

        Date expireDate = tenantDiscount.getEndDate();

        TrialAccount account = new TrialAccount();
        account.setExpiryDate(expireDate);
        // The spend limit is reset from the account type's credit exposure limit for the tenant's
        // currency, only when a currency code exists. The tenant is modified but not saved in this
        // method.
        if (tenant.getCurrency() != null && tenant.getCurrency().getCurrencyCode() != null) {
            tenant.setSpendLimit(tenant.getAccountType().getLimitCreditExposure(tenant.getCurrency().getCurrencyCode()));
        }

        account.setTenant(tenant);
        trialAccountDAO.save(account);

        logger.debug("###registering trial account with tenant name as :" + tenant.getName());
        logger.debug("###Exiting registerTrialAccount method.");
        return account;
    }

    @Transactional
    public void save(TrialAccount account) {
        trialAccountDAO.save(account);
    }

    @Transactional
    public List<TrialAccount> getActiveTrials(int page, int perPage) {
        logger.debug("###Entering in getActiveTrials method.");
        SearchParams params = new SearchParams();
        // Page is 1-based: page 3 with perPage 25 gives offset 50. Page 0 would give a negative
        // offset of -perPage.
        int offset = (page - 1) * perPage;
        params.setStart(offset);
        params.setMaxResults(perPage);

        // States are compared by enum ordinal, so reordering the TrialAccount.State constants
        // changes which rows this query matches.
        String query = "from TrialAccount where state != " + TrialAccount.State.EXPIRED.ordinal() + " and state != "
                + TrialAccount.State.CONVERTED.ordinal();

        logger.debug("###Exiting getActiveTrials method.");
        return trialAccountDAO.findByQuery(query, null, params);
    }

    @Transactional
    public void terminate(TrialAccount account, String memo) {
        // The tenant is moved to TERMINATED while the trial itself is marked EXPIRED.
        tenantService.changeState(account.getTenant().getUuid(), "TERMINATED", null, memo);

        account.setState(TrialAccount.State.EXPIRED);
        account.setLastChange(new Date());
    }

    @Transactional
    public void suspend(TrialAccount account, String memo) {
        logger.debug("###Entering in suspend method.");
        tenantService.changeState(account.getTenant().getUuid(), "SUSPENDED", null, memo);

        account.setState(TrialAccount.State.SUSPENDED);
        account.setLastChange(new Date());
        // merge persists the new SUSPENDED state before the notifications below are sent.
        trialAccountDAO.merge(account);

        // The current actor is passed as both the first and the second argument, and the event
        // carries only the account id.
        context.publishEvent(new PortalEvent(actorService.getActor(), actorService.getActor(),
                                                                    new TrialSuspended(account.getId())));

        String message = "trial.suspended";
        Tenant accountHolder = account.getTenant();
        // For suspension the alert's message argument is the tenant's account id; the warning path
        // uses the owner's username instead.
        String messageArguments = accountHolder.getAccountId();
        Event alert = new Event(new Date(), message, messageArguments, accountHolder, Event.Source.PORTAL, Event.Scope.ACCOUNT,
                        Event.Category.ACCOUNT, Event.Severity.ALERT, true);
        eventService.createEvent(alert, false);

        logger.debug("###Exiting suspend method.");
    }

    @Transactional
    public TrialAccount locate(Long id) {
        return trialAccountDAO.find(id);
    }

    @Transactional
    public void investigateTrialExpiry(TrialAccount account) throws Exception {

        logger.debug("### TE10 : Starting Trial Expiry Job:");
        logger.debug("### TE20 : checking trial expiry for " + account.getTenant().getAccountId());
        // This branch covers trials still running: not converted, suspended or expired, and with
        // an expiry date. Accounts with no expiry date are never acted on.
        if (account.getState() != TrialAccount.State.CONVERTED && account.getState() != TrialAccount.State.SUSPENDED
                && account.getState() != TrialAccount.State.EXPIRED && account.getExpiryDate() != null) {
            // Days from the current date to expiry, counted inclusively by DateUtils. The branch
            // below treats zero or less as already expired.
            int days = DateUtils.getDaysBetweenDatesInclusive(dateTimeService.getCurrentDate(), account.getExpiryDate());
            logger.debug("Expiry Date=" + account.getExpiryDate() + ".Current Date=" + dateTimeService.getCurrentDate()
                    + "### Days TO expired date " + days);

            // A warning fires only on the exact day counts configured. With thresholds 7, 3 and 1,
            // days = 3 warns and days = 2 does not, so a skipped run misses that warning.
            if (days == config.getIntValue(Configuration.Names.com_pelvaro_cpbm_portal_trial_expiry_first_warning)
                    || days == config.getIntValue(Configuration.Names.com_pelvaro_cpbm_portal_trial_expiry_second_warning)
                    || days == config.getIntValue(Configuration.Names.com_pelvaro_cpbm_portal_trial_expiry_final_warning)) {
                // Warn them about trial expiry.
                context.publishEvent(new PortalEvent(actorService.getActor(), actorService.getActor(),
                        new TrialExpiryWarning(account.getId())));

                String message = "trial.expiry.warning";
                Tenant accountHolder = account.getTenant();

                // An account holder without an owner fails here.
                String messageArguments = accountHolder.getOwner().getUsername();
                Event alert = new Event(new Date(), message, messageArguments, accountHolder, Event.Source.PORTAL,
                        Event.Scope.ACCOUNT, Event.Category.ACCOUNT, Event.Severity.ALERT, true);
                eventService.createEvent(alert, false);

                logger.debug("### TE30 : Warning trial expiry for " + account.getTenant().getAccountId());
            } else if (days <= 0
                    && (account.getState() != TrialAccount.State.SUSPENDED && account.getState() != TrialAccount.State.EXPIRED)) {

                logger.debug("### TE50 : Suspending expired trial for " + account.getTenant().getAccountId());
                // Suspension also publishes its own event and alert, on top of the state change.
                suspend(account, "Automatic suspension, trial expired.");
                logger.debug("### TE60 : suspended trial account " + account.getTenant().getAccountId());
            }
        } else if (account.getExpiryDate() != null) {
            // converted, suspended and expired accounts: terminate or suspend once past expiry
            int days = DateUtils.getDaysBetweenDatesInclusive(dateTimeService.getCurrentDate(), account
                    .getExpiryDate());
            // Days elapsed since expiry, counted the other way round from days above.
            int daysAfterExpiry = DateUtils.getDaysBetweenDatesInclusive(account.getExpiryDate(), dateTimeService
                    .getCurrentDate());

            // Counted in days past expiry, as the comparison below shows.
            int trialTerminationDays = config.getIntValue(Configuration.Names.trial_termination);

            logger.debug("Expiry Date=" + account.getExpiryDate() + ".Current Date=" + dateTimeService.getCurrentDate()
                    + "### Days TO expired date " + days + ". daysAfterExpiry=" + daysAfterExpiry
                    + " and trialTerminationDays=" + trialTerminationDays);

            // For example, with trial_termination 30, an account 30 or more days past expiry is
            // terminated whatever its state. Terminated accounts become EXPIRED and stay in this
            // branch.
            if (daysAfterExpiry >= trialTerminationDays) {
                logger.debug("### DE4386 : Terminating " + account.getTenant().getAccountId() + " as daysAfterExpiry="
                        + daysAfterExpiry + " and trialTerminationDays=" + trialTerminationDays);
                terminate(account, "Automatic suspension, trial duration execeeded.");
            } else if (days <= 0
                    && (daysAfterExpiry <= config
                            .getIntValue(Configuration.Names.com_pelvaro_cpbm_portal_trial_termination_threshold) && !TrialAccount.State.SUSPENDED
                            .equals(account.getState()))) {

                // Reached only when the trial is at or past expiry, still within the configured
                // termination threshold, and not already suspended, so a suspended account is not
                // suspended a second time.
                suspend(account, "Automatic suspension, trial expired");
            }
        }
    }

}
