package com.galvedex.service;

import java.util.Map;

import com.galvedex.model.EmailTemplates;

/**
 * Looks up email templates by name and locale and renders them.
 */
public interface EmailTemplateService {

    /**
     * Returns null when no template has this name for the locale.
     */
    EmailTemplates getEmailTemplateByLocale(String templateName, String locale);

    /**
     * Renders the named template for the locale, filled with the values in model.
     */
    String getEmailTemplateAsStringByLocale(String templateName, Map<String, Object> model, String locale);

    /**
     * Separate entry point for invoice mails.
     */
    String getInvoiceEmailTemplateAsStringByLocale(String templateName, Map<String, Object> model, String locale);
}
