/*
 * Maps one fixed discount of a campaign in one currency. The campaign lists these with cascade and
 * orphan removal, while the campaign field here is the owning side that writes
 * campaign_promotion_id.
 */
package com.galvedex.model;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The fixed discount amount of a campaign in one currency.
 */
@Entity
@Table(name = "campaign_promotion_discount_amounts")
public class CampaignPromotionDiscountAmount implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "campaign_promotion_id")
    private CampaignPromotion campaignPromotion;

    /**
     * Stored with 4 decimal places, so 5 is kept as 5.0000.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal discount;

    @ManyToOne
    @JoinColumn(name = "currency_value_id")
    private CurrencyValue currencyValue;

    public CampaignPromotionDiscountAmount() {
    }

    /**
     * Only sets this row's fields; the amount must still be added to the campaign's set so that
     * saving the campaign cascades to it.
     */
    public CampaignPromotionDiscountAmount(CampaignPromotion campaignPromotion, BigDecimal discount,
            CurrencyValue currencyValue) {
        this.campaignPromotion = campaignPromotion;
        this.discount = discount;
        this.currencyValue = currencyValue;
    }

    public Long getId() {
        return id;
    }

    public CampaignPromotion getCampaignPromotion() {
        return campaignPromotion;
    }

    /**
     * Moving an amount to another campaign changes the foreign key written on flush.
     */
    public void setCampaignPromotion(CampaignPromotion campaignPromotion) {
        this.campaignPromotion = campaignPromotion;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }

    public CurrencyValue getCurrencyValue() {
        return currencyValue;
    }

    public void setCurrencyValue(CurrencyValue currencyValue) {
        this.currencyValue = currencyValue;
    }
}
