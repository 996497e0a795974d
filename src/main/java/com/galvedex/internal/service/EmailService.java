package com.galvedex.internal.service;

import com.galvedex.model.SentEmail;
import com.galvedex.model.User;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Sends the portal's template-based mail.
 */
public interface EmailService {

    /**
     * The mail templates; the constant name is the template name stored with the templates.
     */
    public enum EmailTemplate {
        /**
         * Renaming a constant breaks its match with the stored template name.
         */
        CREDIT_EXPOSURE_MARKER_LEVEL, CREDIT_LIMIT_BREACH_ALERT, CREDIT_LIMIT_CREDIT_NOTIFY,
        CREDIT_LIMIT_CROSSED_SERVICE_SUSPENDED, CREDIT_LIMIT_CROSSED_SERVICE_SUSPENDED_NOTIFICATION,
        CREDIT_LIMIT_WARNING, INVOICE_EMAIL, INVOICE_PDF_TEMPLATE, JOB_FAILED, JOB_WARNING, PAYMENT_FAILED,
        PAYMENT_FAILED_NOTIFY, PROMOTION_TOKEN, RESET_PASSWORD, SEND_REPORT, SPEND_BUDGET_WARNING,
        TRIAL_EXPIRY_WARNING, USER_ACTIVATE, USER_DEACTIVATE, USER_WELCOME, VERIFY_ALERT_EMAIL, VERIFY_EMAIL
    }

    public void sendSupportEmail(EmailTemplate template, Map<String, Object> model, User to);

    /**
     * Takes the recipient before the model, while sendSupportEmail takes the model first.
     */
    public void notify(EmailTemplate template, String to, Map<String, Object> model);

    public void sendSupportEmail(EmailTemplate template, Map<String, Object> model, String[] toEmailAddresses,
            String[] ccEmailAddresses);

    /**
     * Mails the file as an attachment: with a template, to the addresses in to (separated by ";"),
     * the body rendered from it; without one, to the address to, with the given subject and text.
     */
    public void sendSupportEmailAttachment(EmailTemplate template, Map<String, Object> model, String to,
            String subject, String text, File file);

    List<SentEmail> locateAllSentEmail();

    SentEmail locateSentEmailById(Long id);

    List<SentEmail> locateSentEmailBySubject(String subject);

    List<SentEmail> locateSentEmailByToEmailAddress(String toEmailAddress);

    /**
     * All six parameters are Strings, so a swapped order still compiles. The order is from, to,
     * cc, bcc, subject, text.
     */
    void storeEmail(String fromAddress, String toAddress, String ccAddress, String bccAddress, String subject, String mailText);

    void sendSupportEmail(EmailTemplate template, Map<String, Object> model, User to, String[] args);

    void notify(EmailTemplate template, String to, Map<String, Object> model, String[] args);

    /**
     * The ccList overloads put the cc addresses between the recipient and the model. The args
     * array comes last.
     */
    void notify(EmailTemplate template, String to, String[] ccList, Map<String, Object> model);

    void notify(EmailTemplate template, String to, String[] ccList, Map<String, Object> model, String[] args);

    /**
     * Takes the template by name as a String, not an EmailTemplate, plus a subject key.
     */
    void sendEmail(String template, Map<String, Object> model, String subjectKey, String[] toEmailAddresses, String[] ccEmailAddresses);

    void sendSupportEmailWithNewTransaction(EmailTemplate template, Map<String, Object> model, String[] toEmailAddresses, String[] ccEmailAddresses);
}
