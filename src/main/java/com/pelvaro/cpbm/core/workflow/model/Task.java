/*
 * Persists one workflow task in the tasks table. The constructor ties it to a business
 * transaction, copies that transaction's tenant and records the role whose holders may act on it.
 * A new task starts PENDING with a fresh uuid and creation time, and it is ended by setting state,
 * completedBy and memo through the setters.
 */
package com.pelvaro.cpbm.core.workflow.model;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.galvedex.model.Authority;
import com.galvedex.model.EntityBase;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;

/**
 * A step of a business transaction that waits for a user holding the actor role (e.g. an
 * approval), and how it was completed.
 */
@Entity
@Table(name = "tasks")
public class Task implements EntityBase {

    private static final long serialVersionUID = 1L;

    /** Task outcome. */
    public enum State {
        /**
         * The state column has no Enumerated annotation, so JPA stores the ordinal: PENDING is 0
         * and FAILURE is 3, and reordering or inserting constants changes what stored rows mean.
         */
        PENDING, SUCCESS, TERMINATED, FAILURE
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "uuid", nullable = false, unique = true, length = 36)
    private String uuid = UUID.randomUUID().toString();

    @Column(name = "type")
    private String type;

    @Column(name = "state")
    private State state = State.PENDING;

    @ManyToOne
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    @ManyToOne
    @JoinColumn(name = "business_transaction_id")
    private BusinessTransaction businessTransaction;

    @ManyToOne
    @JoinColumn(name = "actor_role_id")
    private Authority actorRole;

    @ManyToOne
    @JoinColumn(name = "completed_by")
    private User completedBy;

    @Column(name = "memo", length = 4000)
    private String memo;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt = new Date();

    /**
     * Leaves type, tenant, transaction and actor role null; JPA uses it when loading rows.
     */
    public Task() {
    }

    /** A pending task of the given type on the transaction's tenant, for holders of the actor role. */
    public Task(String type, BusinessTransaction businessTransaction, Authority actorRole) {
        this.type = type;
        this.businessTransaction = businessTransaction;
        // The tenant is copied once, so a later change to the transaction's tenant does not
        // follow; a null transaction throws NullPointerException here.
        this.tenant = businessTransaction.getTenant();
        this.actorRole = actorRole;
    }

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getType() {
        return type;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public BusinessTransaction getBusinessTransaction() {
        return businessTransaction;
    }

    public Authority getActorRole() {
        return actorRole;
    }

    public User getCompletedBy() {
        return completedBy;
    }

    public void setCompletedBy(User completedBy) {
        this.completedBy = completedBy;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}
