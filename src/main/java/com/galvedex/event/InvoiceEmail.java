/*
 * A mutable payload filled through setters. Once it is published in a PortalEvent, the mailer
 * looks up the user by userName and mails the PDF under the subject, passing the user, locale,
 * subject and string period dates to the invoice template.
 */
package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Payload of an invoice PDF to mail to a list of addresses for one billing period.
 */
@XStreamAlias("InvoiceEmail")
public class InvoiceEmail implements EventPayload {

    private Date billingStartDateWithTime;

    private Date billingEndDateWithTime;

    /**
     * The period as text, handed to the template exactly as set; nothing in this class derives it
     * from the Date fields.
     */
    private String billingStartDate;

    private String billingEndDate;

    private String userName;

    /**
     * The recipient addresses; the mailer joins them with ";" into one address string, so entries
     * a and b become "a;b".
     */
    private List<String> lstUser;

    private File invoicePDF;

    /**
     * Serves both as the mail's subject line and as a template model value.
     */
    private String subject;

    public void setBillingStartDateWithTime(Date billingStartDateWithTime) {
        this.billingStartDateWithTime = billingStartDateWithTime;
    }

    public void setBillingEndDateWithTime(Date billingEndDateWithTime) {
        this.billingEndDateWithTime = billingEndDateWithTime;
    }

    public String getBillingStartDate() {
        return billingStartDate;
    }

    public void setBillingStartDate(String billingStartDate) {
        this.billingStartDate = billingStartDate;
    }

    public String getBillingEndDate() {
        return billingEndDate;
    }

    public void setBillingEndDate(String billingEndDate) {
        this.billingEndDate = billingEndDate;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setLstUser(List<String> lstUser) {
        this.lstUser = lstUser;
    }

    public void setInvoicePDF(File invoicePDF) {
        this.invoicePDF = invoicePDF;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getUserName() {
        return userName;
    }

    public List<String> getLstUser() {
        return lstUser;
    }

    public File getInvoicePDF() {
        return invoicePDF;
    }

    public String getSubject() {
        return subject;
    }
}
