/*
 * Maps a row of events: a message or message key with its arguments, the account holder it
 * targets, and its source, scope, category and severity. The nine-argument constructor turns the
 * Source enum into its name for the string column and treats a null useMessageKey as false; the
 * no-argument constructor serves JPA. Every new instance draws a random UUID when its fields are
 * initialized, so the uuid is fixed before the row is first saved.
 */
package com.galvedex.model;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Any;
import org.hibernate.annotations.AnyMetaDef;
import org.hibernate.annotations.MetaValue;

/**
 * An alert shown to an account holder (tenant or user). The holder is stored as target_type
 * (1 tenant, 4 user) and target_id. Source, severity and category are stored by name because
 * native SQL filters compare them with their names.
 */
@Entity
@Table(name = "events")
public class Event implements EntityBase {

    private static final long serialVersionUID = 1L;

    /** Who the event is addressed to. */
    public enum Scope {
        SYSTEM, CHANNEL, ACCOUNT, USER
    }

    /** Where the event came from; portal events carry message keys. */
    public enum Source {
        PORTAL;

        /**
         * Returns the constant's name, which is the string Event stores in its source column.
         */
        public String getName() {
            return name();
        }
    }

    public enum Severity {
        /**
         * Stored by name through the severity field, as Category is through category; renaming a
         * constant of either enum breaks the reading of rows that hold the old name.
         */
        INFORMATION, ALERT, CRITICAL
    }

    public enum Category {
        SYSTEM, ACCOUNT, ACCOUNT_SPEND
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A length of 64 leaves room beyond the 36 characters of a UUID string; the unique constraint
     * depends on random UUIDs not colliding.
     */
    @Column(name = "uuid", nullable = false, unique = true, length = 64)
    private String uuid = UUID.randomUUID().toString();

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "generated_at")
    private Date generatedAt;

    @Column(name = "message", length = 4000)
    private String message;

    @Column(name = "message_arguments", length = 4000)
    private String messageArguments;

    @Any(metaColumn = @Column(name = "target_type"))
    @AnyMetaDef(idType = "long", metaType = "integer", metaValues = {
            @MetaValue(value = "1", targetEntity = Tenant.class),
            @MetaValue(value = "4", targetEntity = User.class) })
    @JoinColumn(name = "target_id")
    private AccountHolder accountHolder;

    @Column(name = "source")
    private String source;

    @Column(name = "source_event_id")
    private String sourceEventId;

    @Column(name = "scope")
    private Scope scope;

    @Enumerated(EnumType.STRING)
    @Column(name = "category")
    private Category category;

    @Enumerated(EnumType.STRING)
    @Column(name = "severity")
    private Severity severity;

    @Column(name = "use_message_key")
    private boolean useMessageKey;

    public Event() {
    }

    public Event(Date generatedAt, String message, String messageArguments, AccountHolder accountHolder, Source source,
            Scope scope, Category category, Severity severity, Boolean useMessageKey) {
        this.generatedAt = generatedAt;
        this.message = message;
        this.messageArguments = messageArguments;
        this.accountHolder = accountHolder;
        // A null source leaves the column null instead of failing on getName.
        this.source = source == null ? null : source.getName();
        this.scope = scope;
        this.category = category;
        this.severity = severity;
        // Calling booleanValue on a null Boolean would throw, hence the null check; null and FALSE
        // both give false.
        this.useMessageKey = useMessageKey != null && useMessageKey.booleanValue();
    }

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public Date getGeneratedAt() {
        return generatedAt;
    }

    public void setGeneratedAt(Date generatedAt) {
        this.generatedAt = generatedAt;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageArguments() {
        return messageArguments;
    }

    public AccountHolder getAccountHolder() {
        return accountHolder;
    }

    public String getSource() {
        return source;
    }

    /**
     * Accepts any string, not just Source names, because the column is a plain String.
     */
    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceEventId() {
        return sourceEventId;
    }

    public Scope getScope() {
        return scope;
    }

    public Category getCategory() {
        return category;
    }

    public Severity getSeverity() {
        return severity;
    }

    public boolean isUseMessageKey() {
        return useMessageKey;
    }

    public void setUseMessageKey(boolean useMessageKey) {
        this.useMessageKey = useMessageKey;
    }
}
