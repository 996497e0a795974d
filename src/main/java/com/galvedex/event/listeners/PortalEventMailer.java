package com.galvedex.event.listeners;

import com.galvedex.event.EventPayload;
import com.galvedex.event.GeneratePromotionToken;
import com.galvedex.event.InvoiceEmail;
import com.galvedex.event.PasswordResetRequest;
import com.galvedex.event.SendReport;
import com.galvedex.event.TrialExpiryWarning;
import com.galvedex.event.UserActivateEmail;
import com.galvedex.event.UserCreation;
import com.galvedex.event.UserDeactivateEmail;
import com.galvedex.event.VerifyAlertEmailRequest;
import com.galvedex.event.VerifyEmailRequest;
import com.galvedex.internal.service.EmailService;
import com.galvedex.internal.service.EmailService.EmailTemplate;
import com.galvedex.model.TrialAccount;
import com.galvedex.model.User;
import com.galvedex.model.UserAlertPreferences;
import com.galvedex.persistence.TrialAccountDAO;
import com.galvedex.persistence.UserAlertPreferencesDAO;
import com.galvedex.service.UserService;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Sends the mail that a payload asks for, with one template per payload type. The users, alert
 * addresses and trial accounts are read again by the ids the payload carries.
 */
@Component("portalEventMailer")
public class PortalEventMailer {

    @Autowired
    private EmailService emailService;

    @Autowired
    private UserService userService;

    @Autowired
    private UserAlertPreferencesDAO userAlertPreferencesDAO;

    @Autowired
    private TrialAccountDAO trialAccountDAO;

    /** True for the payloads that ask for a mail. */
    public boolean asksForMail(EventPayload payload) {
        return payload instanceof VerifyEmailRequest || payload instanceof PasswordResetRequest
                || payload instanceof UserActivateEmail || payload instanceof UserDeactivateEmail
                || payload instanceof UserCreation || payload instanceof VerifyAlertEmailRequest
                || payload instanceof TrialExpiryWarning || payload instanceof GeneratePromotionToken
                || payload instanceof InvoiceEmail || payload instanceof SendReport;
    }

    /**
     * Sends the payload's mail. Verification, password reset and welcome mails carry an
     * authorization string with its generation time, which UserService.verifyAuthorization checks.
     */
    public void mail(EventPayload payload) {
        Map<String, Object> model = new HashMap<String, Object>();
        if (payload instanceof VerifyEmailRequest) {
            User user = getUserByName(((VerifyEmailRequest) payload).getUsername());
            putAuthorization(model, user);
            emailService.sendSupportEmail(EmailTemplate.VERIFY_EMAIL, model, user);

        } else if (payload instanceof PasswordResetRequest) {
            User user = getUserByName(((PasswordResetRequest) payload).getUsername());
            putAuthorization(model, user);
            emailService.sendSupportEmail(EmailTemplate.RESET_PASSWORD, model, user);

        } else if (payload instanceof UserCreation) {
            UserCreation userCreation = (UserCreation) payload;
            User user = getUserByName(userCreation.getUsername());
            putAuthorization(model, user);
            model.put("customEmailInfo", userCreation.getCustomEmailInfo());
            emailService.sendSupportEmail(EmailTemplate.USER_WELCOME, model, user);

        } else if (payload instanceof UserActivateEmail) {
            User user = userService.get(((UserActivateEmail) payload).getUserUuid());
            model.put("user", user);
            emailService.sendSupportEmail(EmailTemplate.USER_ACTIVATE, model, user);

        } else if (payload instanceof UserDeactivateEmail) {
            User user = userService.get(((UserDeactivateEmail) payload).getUserUuid());
            model.put("user", user);
            emailService.sendSupportEmail(EmailTemplate.USER_DEACTIVATE, model, user);

        } else if (payload instanceof VerifyAlertEmailRequest) {
            // The request goes to the additional address, in the locale of the user who added it.
            UserAlertPreferences preferences = userAlertPreferencesDAO.find(((VerifyAlertEmailRequest) payload)
                    .getUserAlertPreferencesId());
            User user = preferences.getUser();
            putAuthorization(model, user);
            model.put("userAlertPreferences", preferences);
            model.put("locale", user.getLocale());
            emailService.sendSupportEmail(EmailTemplate.VERIFY_ALERT_EMAIL, model,
                    new String[] { preferences.getEmailAddress() }, null);

        } else if (payload instanceof TrialExpiryWarning) {
            // The warning goes to the owner of the trial account's tenant.
            TrialAccount trialAccount = trialAccountDAO.find(((TrialExpiryWarning) payload).getTrialAccountId());
            User owner = trialAccount.getTenant().getOwner();
            model.put("user", owner);
            model.put("tenant", trialAccount.getTenant());
            model.put("trialAccount", trialAccount);
            emailService.sendSupportEmail(EmailTemplate.TRIAL_EXPIRY_WARNING, model, owner);

        } else if (payload instanceof GeneratePromotionToken) {
            // The token link goes to the signup's address, copied to the acting user when the
            // publisher named one.
            GeneratePromotionToken token = (GeneratePromotionToken) payload;
            model.put("url", token.getUrl());
            model.put("signup", token.getSignup());
            String[] cc = token.getCcUser() != null ? new String[] { token.getCcUser().getEmail() } : null;
            emailService.sendSupportEmail(EmailTemplate.PROMOTION_TOKEN, model,
                    new String[] { token.getSignup().getEmail() }, cc);

        } else if (payload instanceof InvoiceEmail) {
            // The invoice PDF goes to every listed address under the subject the publisher built.
            InvoiceEmail invoiceEmail = (InvoiceEmail) payload;
            User user = getUserByName(invoiceEmail.getUserName());
            model.put("user", user);
            model.put("locale", user.getLocale());
            model.put("subject", invoiceEmail.getSubject());
            model.put("billingStartDate", invoiceEmail.getBillingStartDate());
            model.put("billingEndDate", invoiceEmail.getBillingEndDate());
            emailService.sendSupportEmailAttachment(EmailTemplate.INVOICE_EMAIL, model,
                    StringUtils.join(invoiceEmail.getLstUser(), ";"), invoiceEmail.getSubject(), null,
                    invoiceEmail.getInvoicePDF());

        } else if (payload instanceof SendReport) {
            // A report goes to the given addresses, or to the user when none are given: as a link
            // in the template's mail, or attached to a mail with the given subject and text.
            SendReport report = (SendReport) payload;
            User user = getUserByName(report.getUsername());
            model.put("user", user);
            model.put("locale", user.getLocale());
            model.put("title", report.getTitle());
            model.put("url", report.getUrl());
            String[] to = report.getTo() != null && report.getTo().length > 0 ? report.getTo()
                    : new String[] { user.getEmail() };
            if (report.getFile() != null) {
                emailService.sendSupportEmailAttachment(null, model, StringUtils.join(to, ";"),
                        report.getTitle(), report.getText(), report.getFile());
            } else {
                emailService.sendSupportEmail(EmailTemplate.SEND_REPORT, model, to, null);
            }
        }
    }

    private User getUserByName(String username) {
        return userService.getUserByParam("username", username, false);
    }

    /** Puts the user with a fresh authorization string and its generation time into the model. */
    private void putAuthorization(Map<String, Object> model, User user) {
        long generationTime = System.currentTimeMillis();
        model.put("user", user);
        model.put("authorization", user.getAuthorization(generationTime));
        model.put("generationTime", generationTime);
    }
}
