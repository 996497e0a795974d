/*
 * Persists a tenant's discount percentage, payment information text and the time that information
 * takes effect, as a row of tenant_extra_information. It holds no tenant reference of its own.
 * Tenant points to it through a cascaded one-to-one join column, so it is saved and removed along
 * with its tenant.
 */
package com.galvedex.model;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Billing details kept apart from the tenant: a standing discount percentage, the payment
 * information and when it last took effect. A tenant without it is skipped by the payment run.
 */
@Entity
@Table(name = "tenant_extra_information")
public class TenantExtraInformation implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Precision 19 and scale 4 keep four decimal places, so 12.5 is held as 12.5000. No range is
     * enforced here.
     */
    @Column(name = "discount_percent", precision = 19, scale = 4)
    private BigDecimal discountPercent;

    /**
     * Stored as given, in a column sized for 4000 characters.
     */
    @Column(name = "payment_info", length = 4000)
    private String paymentInfo;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "payment_info_effective_change_date")
    private Date paymentInfoEffectiveChangeDate;

    public Long getId() {
        return id;
    }

    public BigDecimal getDiscountPercent() {
        return discountPercent;
    }

    public void setDiscountPercent(BigDecimal discountPercent) {
        this.discountPercent = discountPercent;
    }

    public String getPaymentInfo() {
        return paymentInfo;
    }

    public void setPaymentInfo(String paymentInfo) {
        this.paymentInfo = paymentInfo;
    }

    public Date getPaymentInfoEffectiveChangeDate() {
        return paymentInfoEffectiveChangeDate;
    }

    public void setPaymentInfoEffectiveChangeDate(Date paymentInfoEffectiveChangeDate) {
        this.paymentInfoEffectiveChangeDate = paymentInfoEffectiveChangeDate;
    }
}
