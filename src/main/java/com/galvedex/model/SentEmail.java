/*
 * Maps one row of sent_emails, holding the sender, the to, cc and bcc recipients, the subject, the
 * body and the send time of one outgoing mail. The entity has no logic of its own: each value is
 * set through its setter before the record is saved.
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
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A record of an outgoing e-mail, kept when recording of outgoing mail is enabled.
 */
@Entity
@Table(name = "sent_emails")
public class SentEmail implements EntityBase {

    private static final long serialVersionUID = 1L;

    /**
     * IDENTITY means the database assigns the key while inserting the row, so getId returns null
     * for a record that has not been saved yet; there is no setter for it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "from_address")
    private String fromAddress;

    /**
     * The three recipient columns each allow up to 4000 characters and the subject 1024; a longer
     * value does not fit its column when the row is written.
     */
    @Column(name = "to_address", length = 4000)
    private String toAddress;

    @Column(name = "cc_address", length = 4000)
    private String ccAddress;

    @Column(name = "bcc_address", length = 4000)
    private String bccAddress;

    @Column(name = "subject", length = 1024)
    private String subject;

    /**
     * As a large object the body is not held to a column length here, unlike the address and
     * subject fields.
     */
    @Lob
    @Column(name = "mail_text")
    private String mailText;

    /**
     * TIMESTAMP stores the time of day along with the date, so two mails sent on the same day keep
     * their order.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "send_date")
    private Date sendDate;

    public Long getId() {
        return id;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public String getCcAddress() {
        return ccAddress;
    }

    public void setCcAddress(String ccAddress) {
        this.ccAddress = ccAddress;
    }

    public String getBccAddress() {
        return bccAddress;
    }

    public void setBccAddress(String bccAddress) {
        this.bccAddress = bccAddress;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMailText() {
        return mailText;
    }

    public void setMailText(String mailText) {
        this.mailText = mailText;
    }

    public Date getSendDate() {
        return sendDate;
    }

    public void setSendDate(Date sendDate) {
        this.sendDate = sendDate;
    }
}
