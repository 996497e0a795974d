/*
 * Manages marketing campaigns and the promo codes (tokens) tied to them, from creating and editing
 * a campaign, through issuing codes to sign-ups, to attaching a code to a tenant as a tenant
 * promotion. Campaign writes in createCampaignPromotion and editCampaignPromotion go through
 * getCampaignPromotion, which rebuilds channel links and per-currency fixed discounts before the
 * DAO saves or merges; updatePromoCode then stores the campaign's promo code as a token. Code
 * lookups go through locatePromotionByToken, which drops disabled campaigns and those outside
 * their date window, and createTenantPromotion adds channel, account-type and capacity checks on
 * top of it. A maxAccounts of 0 turns every capacity check off. Apart from injected services and
 * DAOs, the class keeps no mutable state.
 */
package com.galvedex.service.impl;

import com.galvedex.event.GeneratePromotionToken;
import com.galvedex.event.PortalEvent;
import com.galvedex.internal.service.ActorService;
import com.galvedex.internal.service.EventService;
import com.galvedex.model.CampaignPromotion;
import com.galvedex.model.CampaignPromotionDiscountAmount;
import com.galvedex.model.CampaignPromotionsInChannels;
import com.galvedex.model.Channel;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.Event;
import com.galvedex.model.PromotionSignup;
import com.galvedex.model.PromotionToken;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantPromotion;
import com.galvedex.model.User;
import com.galvedex.persistence.CampaignPromotionDAO;
import com.galvedex.persistence.CampaignPromotionDiscountAmountDAO;
import com.galvedex.persistence.PromotionSignupDAO;
import com.galvedex.persistence.PromotionTokenDAO;
import com.galvedex.persistence.TenantPromotionDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.ChannelService;
import com.galvedex.service.CurrencyValueService;
import com.galvedex.service.PromotionService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.galvedex.service.exceptions.TokenGenerationException;
import com.galvedex.service.exceptions.TrialCodeInvalidException;
import com.galvedex.service.exceptions.TrialMaxAccountReachedException;
import com.galvedex.usage.model.BillingPeriodDates;
import com.galvedex.utils.BillingUtils;
import com.galvedex.utils.DateUtils;
import com.galvedex.utils.URL;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("promotionService")
public class PromotionServiceImpl implements PromotionService {

    private static Logger logger = Logger.getLogger(PromotionServiceImpl.class);
    @Autowired
    private ActorService actorService;
    @Autowired
    private ChannelService channelService;

    @Autowired
    private CampaignPromotionDAO campaignPromotionsDAO;
    @Autowired
    private CampaignPromotionDiscountAmountDAO campaignPromotionDiscountAmountDAO;
    @Autowired
    private PromotionTokenDAO promotionTokenDAO;

    @Autowired
    private PromotionSignupDAO promotionSignupDAO;

    @Autowired
    private TenantPromotionDAO tenantPromotionDAO;

    /**
     * Same DAO type as promotionTokenDAO; createTenantPromotion uses this field for its code
     * lookup, while the other methods use promotionTokenDAO.
     */
    @Autowired
    private PromotionTokenDAO promotionTokensDAO;
    @Autowired
    private TenantService tenantService;
    @Autowired
    private EventService eventService;

    /**
     * Passed to BillingUtils when the first billing period of a tenant is computed; the other
     * config reads go through the config field.
     */
    @Autowired
    private Configuration appConfig;

    @Autowired
    protected CurrencyValueService currencyValueService;

    /**
     * maxAccounts value that disables capacity checks: each comparison against it skips the
     * counting entirely.
     */
    private static final int INDEFINITE_TRIAL_PERIOD = 0;

    @Autowired
    private Configuration config;

    @Autowired
    private UserService userService;

    /**
     * Used only to publish the PortalEvent that carries the sign-up link.
     */
    @Autowired
    private ApplicationContext context;

    /**
     * Returns the token's campaign only while it is enabled and now lies inside its date window;
     * an unknown code gives null. A null startDate skips both date checks, including the end date,
     * so such a campaign never expires here.
     */
    @Transactional
    @Override
    public CampaignPromotion locatePromotionByToken(String tokenCode) {
        CampaignPromotion promotion = null;
        PromotionToken promoToken = locatePromotionTokenByCode(tokenCode);

        if (promoToken != null) {
            promotion = promoToken.getCampaignPromotion();
            if (!promotion.isEnabled()) {
                return null;
            }
            if (promotion.getStartDate() != null) {
                // Convenience hack to include the days for start and end
                // promotion period.
                Calendar today = Calendar.getInstance();
                Calendar startCal = Calendar.getInstance();
                startCal.setTime(promotion.getStartDate());
                // Now must be strictly after the start instant itself, so a campaign whose start
                // lies later today is not yet usable.
                if (today.after(startCal)) {
                    if (promotion.getEndDate() != null) {
                        Calendar endCal = Calendar.getInstance();
                        endCal.setTime(promotion.getEndDate());
                        // Moves the bound one day past endDate so the end day itself counts, e.g.
                        // endDate 10 March 00:00 gives a bound of 11 March 00:00, and 10 March
                        // 18:00 still passes while 11 March 00:00 does not.
                        endCal.add(Calendar.DAY_OF_MONTH, 1);

                        if (!today.before(endCal)) {
                            return null;
                        }
                    }
                } else {
                    return null;
                }
            }
        }
        return promotion;
    }

    /**
     * Loads one page of campaigns and fills each promoCode from its stored tokens; with several
     * tokens the last one listed wins, and a campaign with no token keeps whatever promoCode it
     * already had.
     */
    @Transactional
    @Override
    public List<CampaignPromotion> listCampaignPromotions(int page, int perPage) {
        List<CampaignPromotion> promotions = campaignPromotionsDAO.getCampaignPromotions(page, perPage);
        for (CampaignPromotion promotion : promotions) {
            List<PromotionToken> tokens = listTokensByCampaign(promotion);
            for (PromotionToken token : tokens) {
                promotion.setPromoCode(token.getCode());
            }
        }
        return promotions;
    }

    /**
     * Stores a campaign's non-empty promoCode as a new token tied to that campaign and created by
     * the current actor; a null or empty code creates nothing. Callers pass the instance returned
     * by the DAO save so the token references the persisted campaign.
     */
    private void updatePromoCode(CampaignPromotion promotion) {
        if (promotion.getPromoCode() != null && !promotion.getPromoCode().isEmpty()) {
            PromotionToken token = new PromotionToken();
            token.setCode(promotion.getPromoCode());
            token.setCampaignPromotion(promotion);
            token.setCreateBy(actorService.getActor());
            createToken(token);
        }
    }

    /**
     * Saves the campaign as given, without the channel and discount rebuild that
     * createCampaignPromotion performs, then records its promo code as a token.
     */
    @Transactional
    @Override
    public CampaignPromotion createCampaign(CampaignPromotion cp) {
        CampaignPromotion promotion = campaignPromotionsDAO.save(cp);
        updatePromoCode(promotion);
        return promotion;
    }

    /**
     * Merges the campaign and, when the passed-in state is SCHEDULED and exactly one token exists,
     * renames that token to the campaign's current promoCode; with zero or several tokens no code
     * is touched. The state and tokens are read from the argument, not from the merged result.
     */
    @Transactional
    @Override
    public CampaignPromotion mergeCampaignPromotion(CampaignPromotion cp) {
        CampaignPromotion promotion = campaignPromotionsDAO.merge(cp);
        if (CampaignPromotion.State.SCHEDULED.equals(cp.getState())) {
            List<PromotionToken> lstTokens = listTokensByCampaign(cp);
            if (lstTokens != null && lstTokens.size() > 0) {
                if (lstTokens.size() == 1) {
                    PromotionToken promoToken = lstTokens.get(0);
                    if (!promoToken.getCode().equals(cp.getPromoCode())) {
                        promoToken.setCode(cp.getPromoCode());
                        saveToken(promoToken);
                    }
                }
            }
        }
        return promotion;
    }

    /**
     * Never returns null: a null code or an unknown campaign raises IllegalArgumentException,
     * which generatePromotionalToken lets propagate to its caller.
     */
    @Transactional
    @Override
    public CampaignPromotion locateCampaignByCode(String campaignCode) {
        if (campaignCode != null) {
            CampaignPromotion campaignOCode = campaignPromotionsDAO.findByCode(campaignCode);
            if (campaignOCode != null) {
                return campaignOCode;
            }
        }
        throw new IllegalArgumentException("No Such Campaign Available");
    }

    /**
     * Same promoCode filling as listCampaignPromotions, for a single campaign looked up by id.
     */
    @Transactional
    @Override
    public CampaignPromotion locateCampaignById(String campaignId) {
        CampaignPromotion promotion = campaignPromotionsDAO.find(campaignId);
        List<PromotionToken> tokens = listTokensByCampaign(promotion);
        for (PromotionToken token : tokens) {
            promotion.setPromoCode(token.getCode());
        }
        return promotion;
    }

    /**
     * Issues a fresh random code to a sign-up in this order: optional duplicate-email check,
     * campaign lookup, sign-up save, capacity check, token creation, linking, then email event and
     * alert. Because the sign-up is saved before the capacity check, a full campaign returns null
     * while the sign-up row has already been written.
     */
    @Transactional
    @Override
    public PromotionToken generatePromotionalToken(String campaignCode, PromotionSignup signup) {

        logger.debug("Attempting to generate token for " + signup.getEmail() + "," + signup.getName() + ","
                + signup.getCompany());

        // The duplicate-email check runs only when the configured value is exactly "on"; any other
        // value skips it.
        if (config.getValue(Configuration.Names.promo_token_email_validation).equals("on")) {
            boolean vaildationsPassed = checkValidations(signup);
            if (!vaildationsPassed) {
                throw new TokenGenerationException(
                        "Trial token already generated for the provided email address,Please try with different email address");
            }
        }
        // An unknown campaign code throws here, before the sign-up or any token is written.
        CampaignPromotion promotion = locateCampaignByCode(campaignCode);
        if (signup.getCreateBy() == null) {
            signup.setCreateBy(actorService.getActor());
        }
        // The instance returned by the DAO replaces the argument and is the one linked and merged
        // below.
        signup = createPromotionalSignup(signup);
        // if unlimited then it should work
        if (promotion.getMaxAccounts() != INDEFINITE_TRIAL_PERIOD) {
            int size = getActiveUserInCampaignPromotion(promotion);
            if (size >= promotion.getMaxAccounts()) {
                logger.debug("### the maximum capacity of " + promotion.getMaxAccounts()
                        + " users in campaign has reached, hence cant generate new token");
                return null;
            }
        }
        // logic for generate random token
        String code = generatePromotionalCode(promotion, signup);
        logger.debug("### new Promotional token is successfully generated with code" + code);

        PromotionToken token = new PromotionToken(promotion, code);
        if (token.getCreateBy() == null) {
            token.setCreateBy(actorService.getActor());
        }
        // The token is saved first and then merged again below, after the sign-up side of the link
        // has been set.
        token = createToken(token);
        signup.setPromotionToken(token);
        signup.setCampaignPromotion(promotion);

        token = saveToken(token);
        signup = savePromotionalSignup(signup);

        // Runs after both writes; any failure while publishing is logged and rethrown as
        // TokenGenerationException built from the message alone.
        try {
            sendEmailWithToken(promotion, token, signup);
        } catch (Exception e) {
            logger.error(e);
            throw new TokenGenerationException(e.getMessage());
        }

        return token;
    }

    /**
     * Passes only when no existing sign-up is found for the same email through findByEmail.
     */
    private boolean checkValidations(PromotionSignup signup) {
        //Check email
        PromotionSignup existingSignup = promotionSignupDAO.findByEmail(signup.getEmail());
        if (existingSignup != null) {
            return false;
        }
        return true;
    }

    /**
     * Builds the public sign-up link from host, port, context path and secure flag plus
     * "/portal/signup/" and the token code, publishes a GeneratePromotionToken portal event with
     * it and the sign-up, then records a system-tenant INFORMATION event naming the campaign's
     * channels.
     */
    private void sendEmailWithToken(CampaignPromotion promotion, PromotionToken token, PromotionSignup signup)
            throws Exception {
        URL url = new URL(config.getPublicHost(), config.getPublicPort(), config.getContextPath(), "/portal/signup/" + token.getCode(), config.isSecure());
        logger.debug("Token URL " + url.toString());

        User ccUser = null;
        // Compares object references, so the current actor is added as CC whenever it is not the
        // same object the user service returns for the portal system user.
        if (actorService.getActor() != userService.getSystemUser(UserService.Handle.PORTAL)) {
            // Send CC only when the actor is not the portal system user
            ccUser = actorService.getActor();
        }
        context.publishEvent(new PortalEvent(actorService.getActor(), actorService.getActor() // here
                // the
                // actor
                // is
                // of
                // no
                // importance
                , new GeneratePromotionToken(url.toString(), signup, ccUser)));

        String message = "promotion.token.generated";
       
        List<String> channels = new ArrayList<String>();
        for(CampaignPromotionsInChannels campaignPromotionsInChannels : promotion.getCampaignPromotionsInChannels())
        {
            channels.add(campaignPromotionsInChannels.getChannel().getName());
        }
        // Channel names joined with " : ", e.g. channels named Web and Retail give "Web : Retail";
        // the order follows the campaign's channel collection.
        String messageArguments = StringUtils.join(channels," : ");

        Event alert = new Event(new Date(), message, messageArguments, tenantService.getSystemTenant(),
                Event.Source.PORTAL, Event.Scope.CHANNEL, Event.Category.SYSTEM, Event.Severity.INFORMATION, true);

        eventService.createEvent(alert, false);
    }

    /**
     * Builds an eight-character code: each step draws an index from 0 to 61 from a SecureRandom
     * and appends the character at that position of the fixed table, so a character may repeat
     * within one code.
     */
    private String generatePromotionalCode(CampaignPromotion promotion, PromotionSignup signup) {
        String str = new String("QAa0bcLdUK2eHfJgTP8XhiFj61DOklNm9nBoI5pGqYVrs3CtSuMZvwWx4yE7zR");
        StringBuffer sb = new StringBuffer();
        Random r = new SecureRandom();
        int index = 0;
        for (int i = 1; i <= 8; i++) {
            index = r.nextInt(62);
            sb.append(str.charAt(index));
        }

        return sb.toString();

    }

    /**
     * Same algorithm as the two-argument form; this one serves the campaign-only token generator.
     */
    private String generatePromotionalCode() {
        String str = new String("QAa0bcLdUK2eHfJgTP8XhiFj61DOklNm9nBoI5pGqYVrs3CtSuMZvwWx4yE7zR");
        StringBuffer sb = new StringBuffer();
        Random r = new SecureRandom();
        int index = 0;
        for (int i = 1; i <= 8; i++) {
            index = r.nextInt(62);
            sb.append(str.charAt(index));
        }

        return sb.toString();

    }

    /**
     * Counts the campaign's tokens whose expirationDate is later than the current date or unset,
     * by loading all of them through an HQL query built with the campaign id and taking the list
     * size. It counts tokens, not tenants or sign-ups.
     */
    private int getActiveUserInCampaignPromotion(CampaignPromotion promotion) {
        String query = new StringBuilder().append(" from PromotionToken pt where  pt.campaignPromotions.id = ")
                .append(promotion.getId()).append(" and (pt.expirationDate > current_date() ")
                .append(" or  pt.expirationDate is null)").toString();
        List<PromotionToken> tokens = promotionTokenDAO.findByQuery(query, null, null);
        int size = tokens.size();
        logger.debug("### currently active users are " + size);
        return size;
    }

    private PromotionToken createToken(PromotionToken token) {
        return promotionTokenDAO.save(token);
    }

    /**
     * Public transactional merge of a token, used by the edit paths after a code rename and by
     * sign-up token generation.
     */
    @Override
    @Transactional
    public PromotionToken saveToken(PromotionToken token) {
        return promotionTokenDAO.merge(token);
    }

    private PromotionSignup createPromotionalSignup(PromotionSignup signup) {
        return promotionSignupDAO.save(signup);
    }

    private PromotionSignup savePromotionalSignup(PromotionSignup signup) {
        return promotionSignupDAO.merge(signup);
    }

    /**
     * True whenever a token with this code exists, whether or not its campaign is enabled or
     * inside its dates; locatePromotionByToken applies those checks.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean validatePromotionalToken(String tokenCode) {
        boolean isValid = false;

        PromotionToken promotionToken = promotionTokenDAO.findByCode(tokenCode);

        if (promotionToken != null) {
            isValid = true;
        }

        return isValid;
    }

    @Override
    @Transactional(readOnly = true)
    public PromotionToken locatePromotionTokenByCode(String tokenCode) {
        return promotionTokenDAO.findByCode(tokenCode);
    }

    /**
     * An unknown code passes a null token on to findByToken.
     */
    @Override
    @Transactional(readOnly = true)
    public PromotionSignup locatePromotionSignUpByCode(String tokenCode) {
        PromotionToken token = locatePromotionTokenByCode(tokenCode);
        return promotionSignupDAO.findByToken(token);
    }

    @Override
    @Transactional(readOnly = true)
    public PromotionSignup locatePromotionSignUpByEmail(String email) {
        return promotionSignupDAO.findByEmail(email);
    }

    /**
     * Null when no sign-up is found for the code; otherwise the currency chosen on that sign-up.
     */
    @Override
    @Transactional(readOnly = true)
    public Currency getPromotionalCurrency(String trialCode) {
        Currency currency = null;
        PromotionSignup signup = locatePromotionSignUpByCode(trialCode);
        if (signup != null) {
            currency = signup.getCurrency();
        }

        return currency;
    }

    /**
     * Campaign-only variant: same capacity check and random code, but it saves the token alone,
     * with no sign-up, email event or alert; returns null when the campaign is full.
     */
    @Override
    @Transactional
    public PromotionToken generatePromotionalToken(CampaignPromotion campaignPromotion) {
        logger.debug("Attempting to generate token for " + campaignPromotion.getCode());

        // if unlimited then it should work
        if (campaignPromotion.getMaxAccounts() != INDEFINITE_TRIAL_PERIOD) {
            int size = getActiveUserInCampaignPromotion(campaignPromotion);
            if (size >= campaignPromotion.getMaxAccounts()) {
                logger.debug("### the maximum capacity of " + campaignPromotion.getMaxAccounts()
                        + " users in campaign has reached, hence cant generate new token");
                return null;
            }
        }

        // logic for generate random token
        String code = generatePromotionalCode();
        logger.debug("### new Promotional token is successfully generated with code" + code);

        PromotionToken token = new PromotionToken(campaignPromotion, code);
        if (token.getCreateBy() == null) {
            token.setCreateBy(actorService.getActor());
        }
        token = createToken(token);

        return token;
    }

    @Override
    @Transactional(readOnly = true)
    public List<PromotionToken> listTokensByCampaign(CampaignPromotion promotion) {
        return promotionTokenDAO.findAllByCampaign(promotion);
    }

    /**
     * Pages are 1-based: page 3 with perPage 20 gives start (3 - 1) * 20 = 40. Without perPage the
     * start uses SearchParams' own maxResults; a null or non-positive page leaves the start unset.
     */
    @Override
    @Transactional(readOnly = true)
    public List<PromotionToken> listTokensByCampaign(CampaignPromotion promotion, Integer page, Integer perPage) {
        SearchParams params = new SearchParams();
        if (perPage != null) {
            params.setMaxResults(perPage);
        }

        if (page != null && page.intValue() > 0) {
            params.setStart((page.intValue() - 1) * params.getMaxResults());
        }

        return promotionTokenDAO.findAllByCampaign(promotion, params);
    }

    /**
     * Attaches a promo code to a tenant after checks in this order: the code exists, its campaign
     * is currently usable and belongs to that token, the tenant's source channel is supported (an
     * empty or null list allows every channel), trial-ness matches the account type, and active
     * tenant promotions on this token are below maxAccounts. Fixed-amount campaigns also seed
     * unusedDiscount with the amount in the tenant's currency.
     */
    @Override
    @Transactional
    public TenantPromotion createTenantPromotion(String promoteCode, Tenant tenant) throws TrialCodeInvalidException,
            TrialMaxAccountReachedException {
        logger.debug("###Entering in createTenantDiscount method.");
        PromotionToken promotionToken = promotionTokensDAO.findByCode(promoteCode);
        if (promotionToken == null) {
            throw new TrialCodeInvalidException("Promote code " + promoteCode + " doesn't exist");
        }
        CampaignPromotion promotion = locatePromotionByToken(promoteCode);
        // locatePromotionByToken returns null for disabled or out-of-window campaigns, which ends
        // here as "not valid".
        if (promotion == null || !promotion.equals(promotionToken.getCampaignPromotion())) {
            throw new TrialCodeInvalidException("Promote code " + promoteCode + " is not valid");
        }       
        if (promotion.getSupportedChannels() != null && promotion.getSupportedChannels().size() > 0) {
            if (!promotion.getSupportedChannels().contains(tenant.getSourceChannel())) {
                throw new TrialCodeInvalidException("Promote code " + promoteCode + " not avaliable for this channel: " + tenant.getSourceChannel());
            }
        }
        if (tenant.getAccountType().isTrial() != promotion.isTrial()) {
            throw new TrialCodeInvalidException("Promote code " + promoteCode + " doesn't exist for account type: " + tenant.getAccountType());            
        }
        // This cap counts tenant promotions per token, unlike the token-generation cap, which
        // counts tokens per campaign.
        List<TenantPromotion> tenantPromotions = tenantPromotionDAO.findActivePromotionByPromotionToken(promotionToken);
        //      If MaxAccounts is not 0 i.e. not infinite, we need to throw exception when it reaches the max number.
        if (tenantPromotions != null && promotion.getMaxAccounts() != INDEFINITE_TRIAL_PERIOD
                && tenantPromotions.size() >= promotion.getMaxAccounts()) {
            throw new TrialMaxAccountReachedException("Max accounts reached for " + promoteCode);
        }
        // Can be null, which gives a tenant promotion with no end date.
        Date endDate = getPromotionEndDate(promotion, tenant);
        TenantPromotion tenantPromotion = new TenantPromotion();
        tenantPromotion.setStartDate(new Date());
        tenantPromotion.setEndDate(endDate);
        tenantPromotion.setPromotionToken(promotionToken);
        tenantPromotion.setTenant(tenant);
        if (promotion.getDiscountType() == CampaignPromotion.DiscountType.FIXED_AMOUNT) {
            tenantPromotion.setUnusedDiscount(getDiscountAmountForTenant(promotion, tenant));
        }

        tenantPromotionDAO.save(tenantPromotion);
        logger.debug("###created tenanDiscount for tenant name:" + tenant.getName());
        logger.debug("###Exiting createTenantDiscount method.");
        return tenantPromotion;
    }

    /**
     * A durationDays of 0 gives null. For trials the end is that many days from now at 23:59:59,
     * e.g. 14 days from 3 May 10:00 gives 17 May 23:59:59. For paid accounts durationDays counts
     * billing periods, measured by the configured billing period type.
     */
    private Date getPromotionEndDate(CampaignPromotion promotion, Tenant tenant) throws TrialCodeInvalidException {
        logger.debug("###Entering in getPromotionEndDate method.");
        if (promotion == null) {
            throw new TrialCodeInvalidException("Promote code is invalid");
        }
        Calendar calendar = Calendar.getInstance();
        int days = promotion.getDurationDays();
        Date endDate = null;
        if (days != 0) {
            if (promotion.isTrial()) {
                //if duration is set in days
                calendar.add(Calendar.DAY_OF_MONTH, days);
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                endDate = calendar.getTime();
            } else {
                // The configured type is 1-based: value 1 selects the first enum constant, so 0 or
                // a value past the last constant throws an index error.
                BillingUtils.BillingPeriodType billingPeriodType = BillingUtils.BillingPeriodType
                        .values()[(config.getIntValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_billingPeriod_type) - 1)];
                switch (billingPeriodType) {
                    case FIXED_DAYS: {
                        BillingPeriodDates billingPeriodDates = BillingUtils.getFirstBillingPeriod(tenant, appConfig);                        	
                        // Multiplies the inclusive day length of the tenant's first billing period
                        // by the count, e.g. a 30-day period and a duration of 3 gives now plus 90
                        // days.
                        endDate = org.apache.commons.lang.time.DateUtils.addDays(new Date(), DateUtils
                                .getDifferenceInDaysInclusive(billingPeriodDates.getBillingPeriodStartDate(),
                                        billingPeriodDates.getBillingPeriodEndDate()) * days);						
                        break;
                    }
                    case FIXED_DATE:
                        // Adds durationDays months to now and then one more day; ANNIVERSARY_DATE
                        // below does the same.
                        endDate = DateUtils.addDays(DateUtils.addMonths(new Date(), days), 1);
                        break;
                    case ANNIVERSARY_DATE:
                        endDate = DateUtils.addDays(DateUtils.addMonths(new Date(), days), 1);
                        break;
                    // Any other period type leaves the end date null.
                    default:
                        break;
                }
            }
        }
        logger.debug("###Exiting getPromotionEndDate method.");
        return endDate;
    }

    /**
     * Valid only for FIXED_AMOUNT campaigns; other types raise IllegalAccessError. The amount
     * comes from the campaign's discount row for the tenant's currency.
     */
    @Override
    @Transactional(readOnly = true)
    public BigDecimal getDiscountAmountForTenant(CampaignPromotion promotion, Tenant tenant) {
        return getDiscountAmountByCurrency(promotion, tenant.getCurrency());
    }

    private BigDecimal getDiscountAmountByCurrency(CampaignPromotion promotion, CurrencyValue currency) {
        if (promotion.getDiscountType() != CampaignPromotion.DiscountType.FIXED_AMOUNT) {
            throw new IllegalAccessError("This discount type doesn't allow fixed amount discount.");
        }
        return campaignPromotionDiscountAmountDAO.findByCampaignAndCurrency(promotion, currency).getDiscount();
    }

    /**
     * Ends the promotion active now by moving its end date to this time tomorrow; no explicit save
     * follows, the change is made on the object returned by the DAO within this transaction. Does
     * nothing when no promotion is active.
     */
    @Override
    @Transactional
    public void terminateTenantPromotion(Tenant tenant) {
        Calendar today = Calendar.getInstance();
        TenantPromotion tenantPromotion = findActiveTenantPromotionAsOf(tenant, today.getTime());
        if (tenantPromotion != null) {
            today.add(Calendar.DATE, 1);
            tenantPromotion.setEndDate(today.getTime());
        }
    }

    @Override
    @Transactional(readOnly = true)
    public TenantPromotion findActiveTenantPromotionAsOf(Tenant tenant, Date date) {
        TenantPromotion tenantDiscount = tenantPromotionDAO.findByTenantAndActiveAsOf(tenant, date);
        return tenantDiscount;
    }

    /**
     * Subtracts the used amount from unusedDiscount and rejects a larger amount with
     * IllegalArgumentException, e.g. 40 unused and 25 used leaves 15, while 40 and 50 throws. No
     * transaction annotation sits on this method.
     */
    @Override
    public void discountTakenForPromotion(TenantPromotion tenantPromotion, BigDecimal discountAmountUsed) {
        if (tenantPromotion.getUnusedDiscount().compareTo(discountAmountUsed) < 0) {
            throw new IllegalArgumentException("Tenant " + tenantPromotion.getTenant().getName() + " only has "
                    + tenantPromotion.getUnusedDiscount() + " discount. Not enough to cover " + discountAmountUsed);
        }
        if (tenantPromotion.getUnusedDiscount() != null) {
            tenantPromotion.setUnusedDiscount(tenantPromotion.getUnusedDiscount().subtract(discountAmountUsed));
        }
    }

    @Override
    @Transactional(readOnly = true)
    public TenantPromotion findTenantPromotionForTrialTenant(Tenant tenant) {
        return tenantPromotionDAO.findTenantPromotionForTrial(tenant);
    }

    @Override
    @Transactional(readOnly = true)
    public Boolean isChannelContainsPromotion(Channel sourceChannel) {
        // Passes 0 and 0 as page and size, then checks each returned campaign's channel links; a
        // campaign counts whatever its state, dates or enabled flag.
        List<CampaignPromotion> campaignPromotions = listCampaignPromotions(0, 0);
        for (CampaignPromotion cp : campaignPromotions) {
            for (CampaignPromotionsInChannels campaignPromotionsInChannels : cp.getCampaignPromotionsInChannels()) {
                Channel channel = campaignPromotionsInChannels.getChannel();
                if (channel.equals(sourceChannel)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when the code's campaign is currently usable and one of its supported channels has
     * exactly the given channel code.
     */
    @Transactional(readOnly = true)
    public Boolean isValidPromotion(String promoCode, String channelCode) {
        CampaignPromotion cp = locatePromotionByToken(promoCode);
        if (cp == null) {
            return false;
        }
        List<Channel> channels = cp.getSupportedChannels();
        for (Channel channel : channels) {
            if (channel.getCode().equals(channelCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks a channel for a code: null when the campaign is unusable or has no channels, the
     * single channel when there is exactly one, otherwise the default service-provider channel if
     * the campaign supports it, else null.
     */
    @Transactional(readOnly = true)
    public Channel findAptChannel(String promoCode) {
        CampaignPromotion cp = locatePromotionByToken(promoCode);
        if (cp == null) {
            return null;
        }
        List<Channel> channels = cp.getSupportedChannels();
        if (channels.size() < 1) {
            return null;
        }
        if (channels.size() == 1) {
            return channels.get(0);
        }
        Channel defaultChannel = channelService.getDefaultServiceProviderChannel();
        if (channels.contains(defaultChannel)) {
            return defaultChannel;
        }

        return null;
    }

    /**
     * Builds the channel and discount sets through getCampaignPromotion, saves, then stores the
     * promo code as a token.
     */
    @Override
    @Transactional
    public CampaignPromotion createCampaignPromotion(CampaignPromotion campaignPromotion, List<String> channelIds,
            Map<String, BigDecimal> currencyDiscountMap) {

        CampaignPromotion newCampaignPromotion = getCampaignPromotion(campaignPromotion, channelIds,
                currencyDiscountMap);
        CampaignPromotion savedCampaignPromotion = campaignPromotionsDAO.save(newCampaignPromotion);
        updatePromoCode(savedCampaignPromotion);
        return savedCampaignPromotion;
    }

    /**
     * Rejects expired campaigns. For active ones it loads the stored version and rejects any
     * change to campaign code, promo code, discount type, start date or trial flag; other fields
     * may still change. It then rebuilds, merges and applies the same single-token rename as
     * mergeCampaignPromotion for SCHEDULED campaigns.
     */
    @Override
    @Transactional
    public CampaignPromotion editCampaignPromotion(CampaignPromotion campaignPromotion, List<String> channelIds,
            Map<String, BigDecimal> currencyDiscountMap) throws IllegalArgumentException
    {
        // State names are matched case-insensitively against "EXPIRED" and "ACTIVE"; any other
        // state skips both checks.
        if(campaignPromotion.getState().getName().equalsIgnoreCase("EXPIRED"))
            throw new IllegalArgumentException("Cannot edit an expired campaign");
        if(campaignPromotion.getState().getName().equalsIgnoreCase("ACTIVE"))
        {
            CampaignPromotion oldCampaignPromotion = locateCampaignById(campaignPromotion.getId().toString());

            // The XOR of the two trial flags is true exactly when they differ.
            if(!oldCampaignPromotion.getCode().equals(campaignPromotion.getCode())
                    || !oldCampaignPromotion.getPromoCode().equals(campaignPromotion.getPromoCode())
                    || !oldCampaignPromotion.getDiscountType().equals(campaignPromotion.getDiscountType())
                    || !oldCampaignPromotion.getStartDate().equals(campaignPromotion.getStartDate())
                    || oldCampaignPromotion.isTrial() ^ campaignPromotion.isTrial())
                throw new IllegalArgumentException("Cannot edit an active campaign");
        }

        CampaignPromotion newCampaignPromotion = getCampaignPromotion(campaignPromotion, channelIds,
                currencyDiscountMap);
        CampaignPromotion promotion = campaignPromotionsDAO.merge(newCampaignPromotion);

        if (CampaignPromotion.State.SCHEDULED.equals(newCampaignPromotion.getState())) {
            List<PromotionToken> lstTokens = listTokensByCampaign(newCampaignPromotion);
            if (lstTokens != null && lstTokens.size() > 0) {
                if (lstTokens.size() == 1) {
                    PromotionToken promoToken = lstTokens.get(0);
                    if (!promoToken.getCode().equals(newCampaignPromotion.getPromoCode())) {
                        promoToken.setCode(newCampaignPromotion.getPromoCode());
                        saveToken(promoToken);
                    }
                }
            }
        }
        return promotion;
    }

    /**
     * Mutates and returns the same object: both codes must be non-blank, then channel links,
     * missing creator and updater, trial discount and per-currency amounts are set on it before
     * the caller saves or merges.
     */
    private CampaignPromotion getCampaignPromotion(CampaignPromotion campaignPromotion, List<String> channelIds,
            Map<String, BigDecimal> currencyDiscountMap) {
        if (StringUtils.isBlank(campaignPromotion.getCode())
                || StringUtils.isBlank(campaignPromotion.getPromoCode())) {
            throw new IllegalArgumentException("Campaign code or promo code can never be null");
        }

        Set<CampaignPromotionsInChannels> campPromoChanelSet = new HashSet<CampaignPromotionsInChannels>();
        // A null or empty id list links the campaign to every channel getChannels returns; listed
        // ids that resolve to no channel are skipped.
        if (channelIds != null && !channelIds.isEmpty()) {
            for (String channelId : channelIds) {
                Channel channel = channelService.getChannelById(channelId);
                if (channel != null) {
                    campPromoChanelSet.add(new CampaignPromotionsInChannels(campaignPromotion, channel));
                }
            }
        } else {
            // getting all channels
            List<Channel> channelList = channelService.getChannels(null, null, null);
            if (channelList != null && !channelList.isEmpty()) {
                for (Channel channel : channelList) {
                    campPromoChanelSet.add(new CampaignPromotionsInChannels(campaignPromotion, channel));
                }
            }
        }
        campaignPromotion.setCampaignPromotionsInChannels(campPromoChanelSet);
        if (campaignPromotion.getCreateBy() == null) {
            campaignPromotion.setCreateBy(actorService.getActor());
        }
        if (campaignPromotion.getUpdateBy() == null) {
            campaignPromotion.setUpdateBy(actorService.getActor());
        }
        // Trial campaigns are forced to a 100 percent discount, so the fixed-amount branch below
        // never runs for them.
        if (campaignPromotion.isTrial()) {
            campaignPromotion.setDiscountType(CampaignPromotion.DiscountType.PERCENTAGE);
            campaignPromotion.setPercentOff(new BigDecimal(100));
        } 
        // Existing per-currency amounts are cleared on every call, so a campaign that is not
        // FIXED_AMOUNT, or gets no map, ends up with none.
        if(campaignPromotion.getCampaignPromotionDiscountAmount() != null 
                && campaignPromotion.getCampaignPromotionDiscountAmount().size() > 0) {
            campaignPromotion.getCampaignPromotionDiscountAmount().clear();                
        }           
        if (campaignPromotion.getDiscountType() == CampaignPromotion.DiscountType.FIXED_AMOUNT && currencyDiscountMap != null
                && !currencyDiscountMap.isEmpty()) {            
            Set<CampaignPromotionDiscountAmount> campaignPromotionDiscountAmount = new HashSet<CampaignPromotionDiscountAmount>();
            for (Map.Entry<String, BigDecimal> entry : currencyDiscountMap.entrySet()) {
                BigDecimal discount = entry.getValue();
                // Negative amounts and unknown currency codes are dropped silently while zero is
                // kept, e.g. {USD: 10, EUR: -1} keeps only the USD entry, provided that currency
                // is found.
                if (discount.compareTo(BigDecimal.ZERO) >= 0) {
                    CurrencyValue currencyValue = currencyValueService.locateBYCurrencyCode(entry.getKey());
                    if (currencyValue != null) {
                        CampaignPromotionDiscountAmount discountAmount = new CampaignPromotionDiscountAmount(
                        		campaignPromotion, discount, currencyValue);
                        campaignPromotionDiscountAmount.add(discountAmount);
                    }
                }
            }
            campaignPromotion.setCampaignPromotionDiscountAmount(campaignPromotionDiscountAmount);
            // A fixed-amount campaign carries no percentage, so percentOff is cleared once the
            // amounts are set.
            campaignPromotion.setPercentOff(null);
        }
        return campaignPromotion;
    }

}
