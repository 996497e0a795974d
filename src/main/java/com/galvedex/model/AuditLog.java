/*
 * Maps one row of audit_logs. The target is a polymorphic reference: Hibernate writes a type
 * string to auditable_type and the target's id to auditable_id, then resolves the pair back
 * through the meta value list. The acting user is an ordinary foreign key in user_id. Every field
 * except the id is set through setters, and the recorded state is free text in a large-object
 * column.
 */
package com.galvedex.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Any;
import org.hibernate.annotations.AnyMetaDef;
import org.hibernate.annotations.MetaValue;

/**
 * One audit entry: an action (Create, Update, Delete, Login) on an auditable target (stored as
 * auditable_type and auditable_id), with the recorded state, the acting user and the time it was
 * written.
 */
@Entity
@Table(name = "audit_logs")
public class AuditLog implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The meta value list maps only the string UserHandle to the UserHandle class; making another
     * Auditable class a target means adding a MetaValue for it here.
     */
    @Any(metaColumn = @Column(name = "auditable_type"))
    @AnyMetaDef(idType = "long", metaType = "string", metaValues = {
            @MetaValue(value = "UserHandle", targetEntity = UserHandle.class) })
    @JoinColumn(name = "auditable_id")
    private Auditable auditable;

    @ManyToOne
    @JoinColumn(name = "user_id")
    private User user;

    @Column(name = "action")
    private String action;

    @Lob
    @Column(name = "current_state")
    private String currentState;

    /**
     * This class never fills creationDate, so whoever builds the entry must set it; TIMESTAMP
     * keeps the time of day as well as the date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "creation_date")
    private Date creationDate;

    public Long getId() {
        return id;
    }

    public Auditable getAuditable() {
        return auditable;
    }

    public void setAuditable(Auditable auditable) {
        this.auditable = auditable;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getCurrentState() {
        return currentState;
    }

    public void setCurrentState(String currentState) {
        this.currentState = currentState;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }
}
