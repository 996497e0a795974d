/*
 * Builds, sends and optionally records outgoing portal email, and reads back the messages that
 * were recorded. Public entry points add image and base URLs to the caller's model and resolve a
 * locale from the user, the model or the configured default. They then pass to private sendEmail
 * overloads, which look up the template row for the template name and locale, fill a Velocity
 * template with the model, and hand a MimeMessagePreparator to the mail sender. Each preparator
 * calls storeEmail while it builds the message, so a SentEmail is saved only when the
 * record-outgoing-email setting is on. Mail and Velocity failures surface as
 * EmailDeliveryException, and most sending methods declare that exception as not rolling back the
 * transaction.
 */
package com.galvedex.internal.service.impl;

import com.galvedex.internal.service.EmailService;
import com.galvedex.model.EmailTemplates;
import com.galvedex.model.SentEmail;
import com.galvedex.model.User;
import com.galvedex.persistence.EmailTemplatesDAO;
import com.galvedex.persistence.SentEmailDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.EmailAlias;
import com.galvedex.service.ConfigurationService;
import com.galvedex.service.exceptions.EmailDeliveryException;
import com.galvedex.utils.URL;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Resource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.LocaleUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.mail.MailException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.mail.javamail.MimeMessagePreparator;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.velocity.VelocityEngineUtils;

/**
 * Registered under the bean name "emailService"; every sending path here needs the configuration,
 * the template DAO, the message source and the Velocity engine to be injected.
 */
@Service("emailService")
public class EmailServiceImpl implements EmailService {

    private static Logger logger = Logger.getLogger(EmailServiceImpl.class);
   
    // services
    @Autowired
    private Configuration config;

    /**
     * Receives each MimeMessagePreparator; it runs prepare to build the message and then sends it,
     * so a failure in either step reaches the MailException handlers below.
     */
    @Autowired
    private JavaMailSender mailSender;

    /**
     * Used both for the read-only lookups and by storeEmail to save one row per prepared message.
     */
    @Autowired
    private SentEmailDAO sentEmailDAO;
    
    @Autowired
    ConfigurationService configurationService;

    /**
     * Queried with the same HQL in every template-based send, to turn a template name plus locale
     * into the Velocity resource name.
     */
    @Autowired
    private EmailTemplatesDAO emailTemplateDAO;

    // dependencies
    @Resource(name = "messageSource")
    private MessageSource messageSource;
    
    /**
     * Merges the stored template named by getTemplateNameLocale with the model to produce the HTML
     * body.
     */
    @Resource(name = "velocityEngine")
    private VelocityEngine velocity;

    @Transactional(readOnly = true)
    public List<SentEmail> locateAllSentEmail() {
        return sentEmailDAO.findAllSentEmail();
    }

    @Transactional(readOnly = true)
    public SentEmail locateSentEmailById(Long id) {
        return sentEmailDAO.find(id);
    }

    @Transactional(readOnly = true)
    public List<SentEmail> locateSentEmailBySubject(String subject) {
        return sentEmailDAO.findSentEmailBySubject(subject);
    }

    @Transactional(readOnly = true)
    public List<SentEmail> locateSentEmailByToEmailAddress(String toEmailAddress) {
        return sentEmailDAO.findSentEmailByToEmailAddress(toEmailAddress);
    }
    
    /**
     * Each preparator calls this while it builds a message, so the record holds the final subject
     * and rendered body. The address strings are stored as given, for example "a@x;b@y;" for two
     * cc recipients.
     */
    @Transactional
    public void storeEmail(String fromAddress, String toAddress, String ccAddress,
            String bccAddress, String subject, String mailText) {

        // When this setting is false the method does nothing, and the email is still sent.
        boolean storeEmail = config
                .getBooleanValue(Configuration.Names.com_pelvaro_cpbm_portal_settings_record_outgoing_email);

        if (storeEmail) {
            SentEmail sentEmail = new SentEmail();
            sentEmail.setFromAddress(fromAddress);
            sentEmail.setToAddress(toAddress);
            sentEmail.setCcAddress(ccAddress);
            sentEmail.setBccAddress(bccAddress);
            sentEmail.setMailText(mailText);
            sentEmail.setSubject(subject);
            // The send date is the moment the record is built, which is during message preparation
            // and before the mail sender transmits.
            sentEmail.setSendDate(new Date());
            sentEmailDAO.save(sentEmail);
        }
    }
    

    /**
     * Because EmailDeliveryException does not roll back, work already done in the caller's
     * transaction, including any saved SentEmail, can still commit when delivery fails.
     */
    @Override
    @Transactional(noRollbackFor=EmailDeliveryException.class)
    public void sendSupportEmail(EmailTemplate template, Map<String, Object> model, User to) {
        logger.debug("###### In sendSupportEmail: to"+to.getUsername());
        sendEmailWithArgs(template, model, to, null);
        logger.debug("###### Out sendSupportEmail");
    }
    
    
    /**
     * Args are passed on as message-format arguments for the localized subject; the model must be
     * non-null and mutable, because URLs are added to it.
     */
    @Transactional(noRollbackFor=EmailDeliveryException.class)
    public void sendSupportEmail(EmailTemplate template, Map<String, Object> model, User to, String[] args) {
        logger.debug("###### In sendSupportEmail: to"+to.getUsername());
        sendEmailWithArgs(template, model, to, args);
        logger.debug("###### Out sendSupportEmail");
    }
    
    /**
     * Shared by both sendSupportEmail(User) overloads: support mail to a user goes out from the
     * OUTBOUND alias, and the locale comes from the User.
     */
    private void sendEmailWithArgs(EmailTemplate template, Map<String, Object> model, User to, String[] args) {
        URL url = new URL(config.getPublicHost(), config.getPublicPort(), config.getContextPath(), 
                config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_settings_image_path),
                config.isSecure());
        URL baseURL = new URL(config.getPublicHost(), config.getPublicPort(), config.getContextPath(), 
                "", config.isSecure());
        
        // These entries overwrite any imageURL or baseURL the caller put in the model; the two
        // URLs differ only in the image-path setting passed as the fourth argument.
        model.put("imageURL", url);
        model.put("baseURL", baseURL);
        
        sendEmail(template, model, EmailAlias.OUTBOUND, to, args);
    }
    
    /**
     * Delegates with a null cc list, so the model's locale entry, if present, chooses the template
     * language.
     */
    @Override
    @Transactional(noRollbackFor=EmailDeliveryException.class)
    public void notify(EmailTemplate template, String to, Map<String, Object> model) {
        notify(template, to, null, model);
    }

    @Transactional(noRollbackFor=EmailDeliveryException.class)
    public void notify(EmailTemplate template, String to, Map<String, Object> model, String[] args) {
        notify(template, to, null, model, args);
    }
    
    @Transactional(noRollbackFor=EmailDeliveryException.class)
    public void notify(EmailTemplate template, String to, String[] ccList, Map<String, Object> model) {
        logger.debug("###### In notify of ESI:" + to);
        notifyWithArguments(template, to, ccList, model, null);
        logger.debug("###### Out notify of ESI");
    }
    
    @Transactional(noRollbackFor=EmailDeliveryException.class)
    public void notify(EmailTemplate template, String to, String[] ccList, Map<String, Object> model, String[] args) {
        logger.debug("###### In notify of ESI:" + to);
        notifyWithArguments(template, to, ccList, model, args);
        logger.debug("###### Out notify of ESI");
    }
    
    /**
     * Shared by the four notify overloads; notifications go out from the INTERNAL alias rather
     * than OUTBOUND.
     */
    private void notifyWithArguments(EmailTemplate template, String to, String[] ccList, Map<String, Object> model, String[] args) {
        
        URL url = new URL(config.getPublicHost(), config.getPublicPort(), config.getContextPath(), 
                config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_settings_image_path),
                config.isSecure());
        URL baseURL = new URL(config.getPublicHost(), config.getPublicPort(), config.getContextPath(), 
                "", config.isSecure());
        
        model.put("imageURL", url);
        model.put("baseURL", baseURL);

        
        // For example, with ccList {"a@x"} the mail uses the configured default locale even when
        // the model holds Locale.FRENCH; with a null or empty ccList, Locale.FRENCH would be used.
        Locale locale = null;
        // the locale from the model is only used when there are no cc recipients
        if (ccList == null || (ccList != null && ccList.length == 0)) {
            locale = (Locale) model.get("locale");
        }
        
        if (locale == null) {
            locale = this.getDefaultLocale();
        }

        // Resolves to the overload that takes a cc list and a Locale; toLocale is non-null at this
        // point.
        sendEmail(template, model, EmailAlias.INTERNAL, to, ccList, locale, args);
    	
    }
    
    /**
     * Convenience overload for a single recipient with no cc.
     */
    private void sendEmail(EmailTemplate template, Map<String, Object> model,
            EmailAlias from, String toEmail, Locale toLocale, String [] args) {
        sendEmail(template, model, from, toEmail, null, toLocale, args);
    }
    
    /**
     * Core template-based send: template lookup, subject resolution, rendering and recording all
     * take place here or in its preparator. toLocale must be non-null, since its toString is used
     * in the query.
     */
    private void sendEmail(EmailTemplate template, Map<String, Object> model,
            EmailAlias from, String toEmail, String[] ccList, Locale toLocale, String [] args) {
        final Map<String, Object> parameters = new HashMap<String, Object>();
        // The filter on templateText excludes rows with null or empty text, so an empty result
        // means no usable template exists for this name and locale.
        String query = "FROM EmailTemplates e WHERE e.templateName = :inputTemplateName AND e.locale = :inputlocale AND templateText IS NOT NULL AND templateText <> ''";
        parameters.put("inputTemplateName", template.name());
        // The locale is matched as its toString form, for example "en_US" for Locale.US, so a
        // template row stored under "en" does not match a user whose locale is en_US.
        parameters.put("inputlocale", toLocale.toString());
        
        List<EmailTemplates> emailTemplates = emailTemplateDAO.findByQuery(query, parameters, null);
        
        // A missing template is logged and skipped rather than raised, so callers get no exception
        // and no SentEmail row is written.
        if (emailTemplates.isEmpty()) {
            logger.info("Empty template detected for " + template + ". Not sending email.");
            return ;
        }
        logger.debug("Email template name : " + emailTemplates.get(0).getId().toString());
        // Only the first matching row is used when several match.
        final String templateNameLocale = emailTemplates.get(0).getTemplateNameLocale();
        
        try {
            // Everything inside prepare runs when the mail sender calls it, so model, template,
            // args and toLocale are captured as they stand at that moment.
            mailSender.send(new MimeMessagePreparator() {
                @Override
                public void prepare(MimeMessage mimeMessage) throws MessagingException {
                    String fromAddress = "";
                    String bccAddress = "";
                    String subject = "";
                    StringBuffer ccAddresses = new StringBuffer();
                    // Non-multipart helper with UTF-8 encoding; this path never adds attachments.
                    MimeMessageHelper message = new MimeMessageHelper(mimeMessage, "UTF-8");
                    message.setTo(toEmail);
                    
                    // The same alias lookup feeds both the From header and the stored record.
                    fromAddress = config.getEmailAlias(from);
                    
                    message.setFrom(config.getEmailAlias(from));
                    
                    // A "subject" entry in the model overrides the localized subject. Otherwise
                    // the key is built from the template name, for example a constant named
                    // WELCOME gives "email.subject.welcome", and args fill its placeholders.
                    if (model.get("subject") != null) {
                        subject = (String) model.get("subject");
                    } else {
                        subject = messageSource.getMessage("email.subject." + template.name().toLowerCase(), args, toLocale);
                    }
                    // Each cc address is added separately and also appended with a trailing
                    // semicolon for the stored record.
                    if (ccList != null && ccList.length > 0)
                    {
                        for (String ccAddress : ccList) {
                            message.addCc(ccAddress);
                            ccAddresses.append(ccAddress + ";");
                        }
                    }
                    message.setSubject(subject);
                    String text = VelocityEngineUtils.mergeTemplateIntoString(velocity,
                            templateNameLocale, "UTF-8", model);
                    // The second argument marks the body as HTML.
                    message.setText(text, true);
                    // Recording happens inside prepare, so an email whose rendering throws is not
                    // stored. A message that is stored and then fails in transport keeps its
                    // record, unless the surrounding transaction is rolled back.
                    storeEmail(fromAddress, toEmail, ccAddresses.toString(),
                            bccAddress, subject, text);
                }
            });
        }
        catch (MailException ex) {
            // Transport and preparation failures from the mail sender are rethrown as
            // EmailDeliveryException, which the noRollbackFor settings above refer to.
            throw new EmailDeliveryException(ex);
        } catch (VelocityException ex) {
            // Only this overload logs a Velocity rendering failure before wrapping it.
            logger.error("Error found...", ex);
            throw new EmailDeliveryException(ex);
        }
    }
    
    /**
     * Resolves the locale from the user, falling back to the configured default, and sends to the
     * user's email address with no cc.
     */
    private void sendEmail(EmailTemplate template, Map<String, Object> model,
            EmailAlias from, User to, String [] args) {
        Locale locale = to.getLocale();
        if (locale == null) {
            locale = this.getDefaultLocale();
        }
        sendEmail(template, model, from, to.getEmail(), locale, args);
    }

    /**
     * Sends email with attachment.
     * 
     * @param to
     *            may be multiple separated by semi-colon ";"
     */
    private void sendEmail(EmailTemplate template, Map<String, Object> model,
                final File file, final EmailAlias from, final String to) {
        // Unlike the User overload, the locale here comes only from the model or the default.
        Locale locale = (Locale) model.get("locale");
        if (null == locale) {
            locale = this.getDefaultLocale();
        }
        // Get the mail subject
        String mailSubject = "";
        // The subject is resolved before the template lookup and without message arguments, so
        // subject keys with placeholders are left unfilled on this path.
        if (model.get("subject") != null) {
            mailSubject = model.get("subject").toString();
        } else {
           mailSubject = messageSource.getMessage("email.subject."
               + template.name().toLowerCase(), null, locale);
        }
        final String subject = mailSubject;
        
        final Map<String, Object> parameters = new HashMap<String, Object>();
        String query = "FROM EmailTemplates e WHERE e.templateName = :inputTemplateName AND e.locale = :inputlocale AND templateText IS NOT NULL AND templateText <> ''";
        parameters.put("inputTemplateName", template.name());
        parameters.put("inputlocale", locale.toString());
        
        List<EmailTemplates> emailTemplates = emailTemplateDAO.findByQuery(query, parameters, null);
        
        if (emailTemplates.isEmpty()) {
            logger.info("Empty template detected for " + template + ". Not sending email.");
            return ;
        }
        logger.debug("Email template name : " + emailTemplates.get(0).getId().toString());
        final String templateNameLocale = emailTemplates.get(0).getTemplateNameLocale();
        
        try {
            mailSender.send(new MimeMessagePreparator() {
                @Override
                public void prepare(MimeMessage mimeMessage) throws MessagingException {
                    // Keeps the original semicolon-separated string, so the stored record shows
                    // all recipients in one field.
                    String toAddress = to;
                    
                    String fromAddress = "";
                    MimeMessageHelper message = new MimeMessageHelper(mimeMessage, "UTF-8");
                    
                    // A multipart helper is needed before addAttachment can be called, so the
                    // plain helper is replaced only when there is a file.
                    if (file != null) {
                        message = new MimeMessageHelper(mimeMessage, true, "UTF-8");
                    }
                    
                    // For example "a@x;b@y" becomes two To recipients.
                    message.setTo(to.split(";"));
                    fromAddress = config.getEmailAlias(from);
                    message.setFrom(fromAddress);
                    message.setSubject(subject);
                    String text = VelocityEngineUtils.mergeTemplateIntoString(velocity,
                            templateNameLocale, "UTF-8", model);
                    message.setText(text, true);
                    
                    if (file != null) {
                        message.addAttachment(file.getName(), file);
                    }
                    
                    // Cc and bcc are stored as empty strings because this path sends neither.
                    storeEmail(fromAddress, toAddress, "", "", subject, text);
                }
            });
        }
        catch (MailException ex) {
            throw new EmailDeliveryException(ex);
        } catch (VelocityException ex) {
            throw new EmailDeliveryException(ex);
        }
    }

    /**
     * Sends a caller-supplied subject and text with an attachment and no template, from the given
     * alias. The file must be non-null, because the helper is always multipart and the attachment
     * is always added.
     */
    private void sendEmail(final File file, final EmailAlias from, final String to,
            final String subject, final String text) {
        try {
            mailSender.send(new MimeMessagePreparator() {
                @Override
                public void prepare(MimeMessage mimeMessage) throws MessagingException {

                    MimeMessageHelper message = new MimeMessageHelper(mimeMessage, true, "UTF-8");

                    String fromAddress = config.getEmailAlias(from);
                    String toAddress = to;
                    message.setTo(to.split(";"));
                    message.setFrom(fromAddress);
                    message.setSubject(subject);
                    // The single-argument setText sends plain text, unlike the HTML bodies of the
                    // template-based paths.
                    message.setText(text);
                    message.addAttachment(file.getName(), file);

                    // The plain text passed in is stored as the mail text.
                    storeEmail(fromAddress, toAddress, "", "", subject, text);
                }
            });
        }
        catch (MailException ex) {
            throw new EmailDeliveryException(ex);
        } catch (VelocityException ex) {
            throw new EmailDeliveryException(ex);
        }
    }

    /**
     * Template-based send to several To and cc recipients; toEmailAddresses is iterated without a
     * null check, while ccEmailAddresses may be null.
     */
    private void sendEmail(EmailTemplate template, Map<String, Object> model,
            final EmailAlias from, final String[] toEmailAddresses, final String[] ccEmailAddresses) {

        Locale locale = (Locale) model.get("locale");
        if (null == locale) {
            locale = getDefaultLocale();
        }
        // As with the other paths, a model subject wins over the localized key, which is resolved
        // here without message arguments.
        final String originalSubject = (String) model.get("subject");
        final String subject = originalSubject != null ? originalSubject
                : messageSource.getMessage("email.subject." + template.name().toLowerCase(), null,
                        locale);
        final Map<String, Object> parameters = new HashMap<String, Object>();
        String query = "FROM EmailTemplates e WHERE e.templateName = :inputTemplateName AND e.locale = :inputlocale AND templateText IS NOT NULL AND templateText <> ''";
        parameters.put("inputTemplateName", template.name());
        parameters.put("inputlocale", locale.toString());

        List<EmailTemplates> emailTemplates = emailTemplateDAO.findByQuery(query, parameters, null);

        if (emailTemplates.isEmpty()) {
            logger.info("Empty template detected for " + template + ". Not sending email.");
            return;
        }
        logger.debug("Email template name : " + emailTemplates.get(0).getId().toString());
        final String templateNameLocale = emailTemplates.get(0).getTemplateNameLocale();
        try {
            mailSender.send(new MimeMessagePreparator() {
                @Override
                public void prepare(MimeMessage mimeMessage) throws MessagingException {
                    // The alias is read once and reused for both the From header and the stored
                    // record.
                    StringBuffer fromAddress = new StringBuffer(config.getEmailAlias(from));
                    StringBuffer toAddresses = new StringBuffer();
                    StringBuffer ccAddresses = new StringBuffer();
                    StringBuffer bccAddress = new StringBuffer();
                    
                    MimeMessageHelper message = new MimeMessageHelper(mimeMessage, "UTF-8");
                    // Each recipient is added to the message and appended with a trailing
                    // semicolon to the stored To field, so {"a@x","b@y"} is stored as "a@x;b@y;".
                    for (String toAddress : toEmailAddresses) {
                        message.addTo(toAddress);
                        toAddresses.append(toAddress + ";");
                    }
                    if (ccEmailAddresses != null)
                    {
                        for (String ccAddress : ccEmailAddresses) {
                            message.addCc(ccAddress);
                            ccAddresses.append(ccAddress + ";");
                        }
                    }
                    message.setFrom(fromAddress.toString());
                    message.setSubject(subject);
                    
                    String text = VelocityEngineUtils.mergeTemplateIntoString(velocity,
                            templateNameLocale, "UTF-8", model);
                    message.setText(text, true);
                    // The bcc buffer is never filled, so an empty bcc field is recorded.
                    storeEmail(fromAddress.toString(), toAddresses.toString(), ccAddresses.toString(), bccAddress.toString(), subject, text);
                }
            });
        }
        catch (MailException ex) {
            throw new EmailDeliveryException(ex);
        } catch (VelocityException ex) {
            throw new EmailDeliveryException(ex);
        }
    }
    
    /**
     * Array-based variant of the support email: sent from OUTBOUND, with the locale taken from the
     * model or the default rather than from a user.
     */
    @Override
    @Transactional(noRollbackFor=EmailDeliveryException.class)
    public void sendSupportEmail(EmailTemplate template, Map<String, Object> model,
            String[] toEmailAddresses, String[] ccEmailAddresses) {
        logger.debug("###### In sendSupportEmail");
        URL url = new URL(config.getPublicHost(), config.getPublicPort(), config.getContextPath(), 
                config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_settings_image_path),
                config.isSecure());
        URL baseURL = new URL(config.getPublicHost(), config.getPublicPort(), config.getContextPath(), 
                "", config.isSecure());
        
        model.put("imageURL", url);
        model.put("baseURL", baseURL);
        
        sendEmail(template, model, EmailAlias.OUTBOUND, toEmailAddresses, ccEmailAddresses);
        logger.debug("###### Out sendSupportEmail");
    }
    
    /**
     * With a null template the caller's subject and text are sent as-is with the file attached;
     * otherwise the template renders the body, and the subject and text arguments are not used.
     */
    @Transactional
    public void sendSupportEmailAttachment(EmailTemplate template, Map<String, Object> model,
            String to, String subject, String text, File file) {

        URL url = new URL(config.getPublicHost(), config.getPublicPort(), config
                .getContextPath(), config
                .getValue(Configuration.Names.com_pelvaro_cpbm_portal_settings_image_path),
                config.isSecure());
        
        URL baseURL = new URL(config.getPublicHost(), config.getPublicPort(), config.getContextPath(), 
                "", config.isSecure());
        
        model.put("imageURL", url);
        model.put("baseURL", baseURL);
        
        // The model still receives the URL entries on the no-template branch, even though that
        // branch does not read the model.
        if (template == null) {
            sendEmail(file, EmailAlias.OUTBOUND, to, subject, text);
        } else {
            sendEmail(template, model, file, EmailAlias.OUTBOUND, to);
        }
    }

    /**
     * Parses the configured default-locale string with LocaleUtils, so a value such as "en_US"
     * becomes Locale.US; a malformed value makes LocaleUtils throw IllegalArgumentException.
     */
    private Locale getDefaultLocale() {
        Locale locale = LocaleUtils.toLocale(config.getDefaultLocale());
        return locale;
    }

    /**
     * Takes the template name as a plain string and an explicit subject message key, so any
     * template row can be sent without an EmailTemplate constant; it always sends from the
     * HELP_DESK alias.
     */
    @Transactional
    public void sendEmail(String template, Map<String, Object> model, String subjectKey,
            final String[] toEmailAddresses, final String[] ccEmailAddresses) {

        // get locale of the user
        Locale locale = (Locale) model.get("locale");
        if (null == locale) {
            locale = getDefaultLocale();
        }

        // The subject comes only from the message key, and a "subject" entry in the model is
        // ignored on this path.
        final String subject = messageSource.getMessage(subjectKey, null, locale);

        final Map<String, Object> parameters = new HashMap<String, Object>();
        String query = "FROM EmailTemplates e WHERE e.templateName = :inputTemplateName AND e.locale = :inputlocale AND templateText IS NOT NULL AND templateText <> ''";
        
        // The string is matched directly against templateName, with no conversion from an enum
        // name.
        parameters.put("inputTemplateName", template);
        parameters.put("inputlocale", locale.toString());

        List<EmailTemplates> emailTemplates = emailTemplateDAO.findByQuery(query, parameters, null);

        if (emailTemplates.isEmpty()) {
            logger.info("Empty template detected for " + template + ". Not sending email.");
            return;
        }
        final String templateNameLocale = emailTemplates.get(0).getTemplateNameLocale();

        try {
            mailSender.send(new MimeMessagePreparator() {
                @Override
                public void prepare(MimeMessage mimeMessage) throws MessagingException {
                    String fromAddress = "";
                    String bccAddress = "";
                    StringBuffer ccAddresses = new StringBuffer();
                    MimeMessageHelper message = new MimeMessageHelper(mimeMessage, "UTF-8");
                    // This check runs inside prepare, so it fires only after a template row has
                    // been found; with no template the method returns before the recipients are
                    // examined.
                    if (toEmailAddresses == null || toEmailAddresses.length == 0){
                        throw new RuntimeException("To Addresses field can not be null or empty");
                    }
                    StringBuilder toAddresses = new StringBuilder();
                    for (String toAddress : toEmailAddresses) {
                        message.addTo(toAddress);
                        toAddresses.append(toAddress + ";");
                    }
                    if (ccEmailAddresses != null) {
                        for (String ccAddress : ccEmailAddresses) {
                            message.addCc(ccAddress);
                            ccAddresses.append(ccAddress + ";");
                        }
                    }
                    
                    // The from address is fixed to the help-desk alias rather than passed in.
                    fromAddress = config.getEmailAlias(EmailAlias.HELP_DESK);
                    
                    message.setFrom(fromAddress);
                    message.setSubject(subject);

                    // adding uris for images
                    URL url = new URL(config.getPublicHost(), config.getPublicPort(),
                            config.getContextPath(), config
                                    .getValue(Configuration.Names.com_pelvaro_cpbm_portal_settings_image_path),
                            config.isSecure());

                    URL baseURL = new URL(config.getPublicHost(), config.getPublicPort(),
                            config.getContextPath(), "", config.isSecure());

                    // Here the URLs are added inside prepare, just before rendering, instead of by
                    // a public wrapper.
                    model.put("imageURL", url);
                    model.put("baseURL", baseURL);
                    String text = VelocityEngineUtils.mergeTemplateIntoString(velocity,
                            templateNameLocale, "UTF-8", model);
                    message.setText(text, true);
                    storeEmail(fromAddress, toAddresses.toString(), ccAddresses.toString(), bccAddress, subject, text);
                }
            });
        }
        catch (MailException ex) {
            throw new EmailDeliveryException(ex);
        } catch (VelocityException ex) {
            throw new EmailDeliveryException(ex);
        }
    }
    
    //In case of failures in sending email,  with new transaction getting applied we can 
    //prevent transaction from rollback    
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void sendSupportEmailWithNewTransaction(EmailTemplate template, Map<String, Object> model,
            String[] toEmailAddresses, String[] ccEmailAddresses) {
        // Goes straight to the support-email method on this instance, so the REQUIRES_NEW
        // transaction set on this method is the one in which the SentEmail record is saved.
        sendSupportEmail(template, model, toEmailAddresses, ccEmailAddresses);
    }
}
