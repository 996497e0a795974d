/*
 * Maps one row of email_templates. It pairs a template name and a locale with the combined name
 * used to look the row up, and stores the template body as a large object. Every text field has a
 * plain setter, and the class does not build templateNameLocale from the other two, so callers
 * keep all three in step.
 */
package com.galvedex.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * An e-mail template for one template name and locale. templateNameLocale is the resource name
 * handed to Velocity; templateText holds the template body.
 */
@Entity
@Table(name = "email_templates")
public class EmailTemplates implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "template_name")
    private String templateName;

    /**
     * Stored as free text; no locale format is checked here.
     */
    @Column(name = "locale")
    private String locale;

    /**
     * Held in its own column, so a lookup by resource name matches one column instead of combining
     * two.
     */
    @Column(name = "template_name_locale")
    private String templateNameLocale;

    @Lob
    @Column(name = "template_text")
    private String templateText;

    /** When the row last changed: the template loader of the velocityEngine bean reads it. */
    @Column(name = "last_modified", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP", insertable = false, updatable = false)
    private Date lastModified;

    public Long getId() {
        return id;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getTemplateNameLocale() {
        return templateNameLocale;
    }

    public void setTemplateNameLocale(String templateNameLocale) {
        this.templateNameLocale = templateNameLocale;
    }

    public String getTemplateText() {
        return templateText;
    }

    public void setTemplateText(String templateText) {
        this.templateText = templateText;
    }
}
