/*
 * Persists one redemption of a promotion token by a tenant as a row of tenant_promotions, with the
 * period it covers and the amount left of a fixed discount. It has only the implicit no-argument
 * constructor, so callers fill every field through setters after creating it.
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
 * A promotion a tenant redeemed with a token, for a period; a fixed-amount promotion keeps the
 * discount not used yet.
 */
@Entity
@Table(name = "tenant_promotions")
public class TenantPromotion implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    @ManyToOne
    @JoinColumn(name = "promotion_token_id")
    private PromotionToken promotionToken;

    /**
     * Start and end are separate timestamps. Nothing here checks that the end comes after the
     * start or that either is set.
     */
    @Column(name = "start_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date startDate;

    @Column(name = "end_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date endDate;

    /**
     * Scale 4, so an amount of 10 is stored as 10.0000. The class never lowers it itself; callers
     * update it through setUnusedDiscount.
     */
    @Column(name = "unused_discount", precision = 19, scale = 4)
    private BigDecimal unusedDiscount;

    public Long getId() {
        return id;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public PromotionToken getPromotionToken() {
        return promotionToken;
    }

    public void setPromotionToken(PromotionToken promotionToken) {
        this.promotionToken = promotionToken;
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

    public BigDecimal getUnusedDiscount() {
        return unusedDiscount;
    }

    public void setUnusedDiscount(BigDecimal unusedDiscount) {
        this.unusedDiscount = unusedDiscount;
    }
}
