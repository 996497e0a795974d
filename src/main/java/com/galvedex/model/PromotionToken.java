/*
 * Maps one promotion code row that belongs to a campaign promotion, with an optional expiration
 * timestamp and the user who created it. The two-argument constructor sets only the campaign and
 * the code, leaving expiration and creator for the setters. The campaign field keeps the plural
 * name that HQL paths use, while the Java accessors expose it in the singular.
 */
package com.galvedex.model;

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
 * A promotion code of a campaign, handed out to whoever may use the campaign.
 */
@Entity
@Table(name = "promotion_tokens")
public class PromotionToken implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Mapped to a column named code by default. Nothing here enforces uniqueness or a format.
     */
    private String code;

    /** Named campaignPromotions because HQL reads {@code pt.campaignPromotions.id}. */
    @ManyToOne
    @JoinColumn(name = "campaign_promotion_id")
    private CampaignPromotion campaignPromotions;

    /**
     * Kept with the time of day (TIMESTAMP). A null value leaves the token with no expiry recorded
     * here.
     */
    @Column(name = "expiration_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date expirationDate;

    @ManyToOne
    @JoinColumn(name = "create_by")
    private User createBy;

    public PromotionToken() {
    }

    /**
     * Issues a code for a campaign. The id is assigned on insert.
     */
    public PromotionToken(CampaignPromotion campaignPromotion, String code) {
        this.campaignPromotions = campaignPromotion;
        this.code = code;
    }

    public Long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * The accessor name differs from the field: HQL paths go through campaignPromotions, while
     * Java callers use this singular name.
     */
    public CampaignPromotion getCampaignPromotion() {
        return campaignPromotions;
    }

    public void setCampaignPromotion(CampaignPromotion campaignPromotion) {
        this.campaignPromotions = campaignPromotion;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public User getCreateBy() {
        return createBy;
    }

    public void setCreateBy(User createBy) {
        this.createBy = createBy;
    }
}
