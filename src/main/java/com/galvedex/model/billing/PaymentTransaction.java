/*
 * Holds one payment gateway transaction of a tenant: amount, outcome, the gateway's transaction id
 * and a memo, with a creation time stamped when the object is built. Every field except the id and
 * the creation time is set through setters after the implicit no-argument constructor.
 */
package com.galvedex.model.billing;

import java.math.BigDecimal;
import java.util.Date;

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

import com.galvedex.model.EntityBase;
import com.galvedex.model.Tenant;

/**
 * A payment gateway transaction of a tenant (authorisation, capture or chargeback) with the
 * gateway's transaction id and its outcome.
 */
@Entity
@Table(name = "payment_transactions")
public class PaymentTransaction implements EntityBase {

    private static final long serialVersionUID = 1L;

    /** Outcome of the gateway call. */
    public enum State {
        COMPLETED, ERRORED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    /**
     * Four decimal places; the amount has no default and stays null until it is set.
     */
    @Column(name = "amount", precision = 19, scale = 4)
    private BigDecimal amount;

    @Column(name = "state")
    private State state;

    @Column(name = "transaction_id")
    private String transactionId;

    @Column(name = "memo", length = 4000)
    private String memo;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt = new Date();

    public Long getId() {
        return id;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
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
