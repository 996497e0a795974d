package com.galvedex.service.impl;

import com.galvedex.model.EmailTemplates;
import com.galvedex.persistence.EmailTemplatesDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.EmailTemplateService;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the templates of the email_templates table by name and locale and renders their stored
 * text with the velocity engine.
 */
@Service("emailTemplateService")
public class EmailTemplateServiceImpl implements EmailTemplateService {

    private static final Logger logger = Logger.getLogger(EmailTemplateServiceImpl.class);

    @Autowired
    private EmailTemplatesDAO emailTemplatesDAO;

    @Autowired
    private Configuration config;

    @Resource(name = "velocityEngine")
    private VelocityEngine velocityEngine;

    /** {@inheritDoc} */
    @Override
    @Transactional(readOnly = true)
    public EmailTemplates getEmailTemplateByLocale(String templateName, String locale) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("templateName", templateName);
        parameters.put("locale", locale);
        List<EmailTemplates> templates = emailTemplatesDAO.findByQuery(
                "FROM EmailTemplates e WHERE e.templateName = :templateName AND e.locale = :locale", parameters, null);
        // If several rows share a name and locale, the first one returned is used, and the query
        // gives them no defined order.
        if (templates.isEmpty()) {
            return null;
        }
        return templates.get(0);
    }

    /**
     * Renders the template stored for the name and locale with the model; null when there is none.
     */
    @Override
    @Transactional(readOnly = true)
    public String getEmailTemplateAsStringByLocale(String templateName, Map<String, Object> model, String locale) {
        return render(getEmailTemplateByLocale(templateName, locale), model);
    }

    /**
     * Like getEmailTemplateAsStringByLocale, but an invoice is rendered with the template of the
     * configured default locale when the given locale has none, so every account gets its invoice.
     */
    @Override
    @Transactional(readOnly = true)
    public String getInvoiceEmailTemplateAsStringByLocale(String templateName, Map<String, Object> model,
            String locale) {
        EmailTemplates template = getEmailTemplateByLocale(templateName, locale);
        if (template == null) {
            logger.debug("No template " + templateName + " for locale " + locale + ", using the default locale "
                    + config.getDefaultLocale());
            // The fallback is tried once. With no template in the default locale either, the
            // result is null.
            template = getEmailTemplateByLocale(templateName, config.getDefaultLocale());
        }
        return render(template, model);
    }

    private String render(EmailTemplates template, Map<String, Object> model) {
        if (template == null) {
            return null;
        }
        StringWriter writer = new StringWriter();
        // The model's keys become the template's variables. The name-locale tags velocity's error
        // messages, and a template syntax error throws from evaluate.
        velocityEngine.evaluate(new VelocityContext(model), writer, template.getTemplateNameLocale(),
                template.getTemplateText());
        return writer.toString();
    }
}
