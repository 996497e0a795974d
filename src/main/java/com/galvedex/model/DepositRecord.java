/*
 * Maps a row of deposit_records: the tenant, the amount, the time of receipt and the user who
 * entered it. The fields have getters only, so a record is filled through the four-argument
 * constructor and not changed afterwards; the no-argument constructor serves JPA.
 */
package com.galvedex.model;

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

/**
 * The initial deposit collected from a tenant: amount, when it was received and who recorded it.
 */
@Entity
@Table(name = "deposit_records")
public class DepositRecord implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "received_on")
    private Date receivedOn;

    @Column(name = "amount", precision = 19, scale = 4)
    private BigDecimal amount;

    @ManyToOne
    @JoinColumn(name = "created_by")
    private User createdBy;

    public DepositRecord() {
    }

    public DepositRecord(Tenant tenant, Date receivedOn, double amount, User createdBy) {
        this.tenant = tenant;
        this.receivedOn = receivedOn;
        // BigDecimal.valueOf goes through Double.toString, so 0.1 becomes 0.1 and not the long
        // binary expansion that new BigDecimal(0.1) would give; the column then keeps 4 decimal
        // places.
        this.amount = BigDecimal.valueOf(amount);
        this.createdBy = createdBy;
    }

    public Long getId() {
        return id;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public Date getReceivedOn() {
        return receivedOn;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public User getCreatedBy() {
        return createdBy;
    }
}
