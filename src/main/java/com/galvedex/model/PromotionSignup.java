/*
 * Maps one promotion signup row: the contact details someone entered (name, email and company) and
 * the currency they chose. It also links to the promotion token and campaign promotion the signup
 * concerns, and to the user who created it. Fields without a column annotation use the default
 * column named after the field. The class holds accessors only and applies no rules of its own.
 */
package com.galvedex.model;

import java.util.Currency;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A request for a promotion token (name, email, company, currency) and the token it got.
 */
@Entity
@Table(name = "promotion_signups")
public class PromotionSignup implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String email;

    private String company;

    /**
     * Hibernate stores a java.util.Currency by its ISO 4217 code.
     */
    private Currency currency;

    /**
     * Many signups may point to the same token or campaign promotion. Both join columns are
     * nullable by default.
     */
    @ManyToOne
    @JoinColumn(name = "promotion_token_id")
    private PromotionToken promotionToken;

    @ManyToOne
    @JoinColumn(name = "campaign_promotion_id")
    private CampaignPromotion campaignPromotion;

    /**
     * The column is create_by, unlike the created_by used by RateCard, RateCardComponent and
     * Revision, so native queries must use this spelling.
     */
    @ManyToOne
    @JoinColumn(name = "create_by")
    private User createBy;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public PromotionToken getPromotionToken() {
        return promotionToken;
    }

    public void setPromotionToken(PromotionToken promotionToken) {
        this.promotionToken = promotionToken;
    }

    public CampaignPromotion getCampaignPromotion() {
        return campaignPromotion;
    }

    public void setCampaignPromotion(CampaignPromotion campaignPromotion) {
        this.campaignPromotion = campaignPromotion;
    }

    public User getCreateBy() {
        return createBy;
    }

    public void setCreateBy(User createBy) {
        this.createBy = createBy;
    }
}
