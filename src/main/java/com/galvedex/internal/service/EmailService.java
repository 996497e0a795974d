package com.galvedex.internal.service;

import com.galvedex.model.User;

import java.util.Map;

/**
 * Sends the portal's template-based mail.
 */
public interface EmailService {

    /**
     * The mail templates; the constant name is the template name stored with the templates.
     */
    public enum EmailTemplate {
        CREDIT_EXPOSURE_MARKER_LEVEL, CREDIT_LIMIT_BREACH_ALERT, CREDIT_LIMIT_CREDIT_NOTIFY,
        CREDIT_LIMIT_CROSSED_SERVICE_SUSPENDED, CREDIT_LIMIT_CROSSED_SERVICE_SUSPENDED_NOTIFICATION,
        CREDIT_LIMIT_WARNING, INVOICE_PDF_TEMPLATE, JOB_FAILED, JOB_WARNING, PAYMENT_FAILED,
        PAYMENT_FAILED_NOTIFY, SPEND_BUDGET_WARNING
    }

    public void sendSupportEmail(EmailTemplate template, Map<String, Object> model, User to);

    public void notify(EmailTemplate template, String to, Map<String, Object> model);

    public void sendSupportEmail(EmailTemplate template, Map<String, Object> model, String[] toEmailAddresses,
            String[] ccEmailAddresses);

}
