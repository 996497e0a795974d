package com.pelvaro.cpbm.core.workflow.model;

import com.galvedex.utils.CryptoUtils;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.galvedex.model.EntityBase;
import com.galvedex.model.Tenant;

/**
 * A change (tenant state, subscription activation, payment info ...) carried out through a
 * workflow of tasks. All kinds share one table; the discriminator column "type" names the kind,
 * and the subclasses reuse the generic discriminator_* and payment_info_* columns.
 */
@Entity
@Table(name = "business_transactions")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "type", discriminatorType = DiscriminatorType.STRING, length = 64)
public abstract class BusinessTransaction implements EntityBase {

    private static final long serialVersionUID = 1L;

    /** Whether the transaction concerns a whole tenant or a single user. */
    public enum Scope {
        TENANT, USER
    }

    /** Kinds of transaction, named by their discriminator values. */
    public enum Type {
        /**
         * Constant names must match the stored discriminator values exactly, up to 64 characters;
         * renaming one leaves existing rows unreadable as that type.
         */
        tenantStateChange, subscriptionActivation, cloudServiceActivation, paymentInfoChange,
        tenantAccountTypeConversion
    }

    /**
     * Null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** The discriminator value, read only. */
    @Enumerated(EnumType.STRING)
    @Column(name = "type", insertable = false, updatable = false)
    private Type type;

    @Column(name = "scope")
    private Scope scope;

    @ManyToOne
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    @Column(name = "workflow_id")
    private String workflowId;

    @Column(name = "state")
    private String state;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "start_date")
    private Date startDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "end_date")
    private Date endDate;

    /**
     * Text longer than 4000 characters does not fit the column.
     */
    @Column(name = "memo", length = 4000)
    private String memo;

    /** Applies the change once the workflow has finished successfully. */
    public abstract void complete();

    /** Encrypts a value for storage with the field encryption key. */
    protected String encrypt(String value) {
        // decrypt uses the same seed; the two must change together or stored values cannot be read
        // back.
        return CryptoUtils.encrypt(value, CryptoUtils.keyGenerationSeed);
    }

    /** Decrypts a stored value; see {@link #encrypt(String)}. */
    protected String decrypt(String value) {
        return CryptoUtils.decrypt(value, CryptoUtils.keyGenerationSeed);
    }

    public Long getId() {
        return id;
    }

    /**
     * The column is neither inserted nor updated, so this is null on an instance built in code and
     * set when loaded.
     */
    public Type getType() {
        return type;
    }

    public Scope getScope() {
        return scope;
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    /** Hash of the id, scope and tenant id; the subclasses add their own fields. */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The id is null until the insert, so the hash of an unsaved transaction changes once it
        // is saved.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((scope == null) ? 0 : scope.hashCode());
        // Uses only the tenant's id, so two loaded copies of one tenant hash alike.
        result = prime * result + ((tenant == null || tenant.getId() == null) ? 0 : tenant.getId().hashCode());
        return result;
    }

    /** Same class, id, scope and tenant id; the subclasses compare their own fields too. */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact class match: instances of different subclasses are never equal, even with the same
        // id.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        BusinessTransaction other = (BusinessTransaction) obj;
        // Two unsaved transactions with the same scope and tenant compare equal, as both ids are
        // null.
        return eq(id, other.id) && scope == other.scope
                && eq(tenant == null ? null : tenant.getId(), other.tenant == null ? null : other.tenant.getId());
    }

    /**
     * Null-safe: two nulls are equal.
     */
    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return "BusinessTransaction [id=" + id + ", type=" + type + ", workflowId=" + workflowId + ", state=" + state
                + ", scope=" + scope + ", tenantId=" + (tenant == null ? null : tenant.getId()) + ", startDate="
                + startDate + ", endDate=" + endDate + ", memo=" + memo + "]";
    }
}
