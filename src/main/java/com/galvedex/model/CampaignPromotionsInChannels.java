/*
 * Maps a link row between a campaign and a channel; the campaign reads its channels through these
 * links, and the two foreign keys on this side are what get written.
 */
package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Offers a campaign in a channel.
 */
@Entity
@Table(name = "campaign_promotions_in_channels")
public class CampaignPromotionsInChannels implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "campaign_promotion_id")
    private CampaignPromotion campaignPromotion;

    @ManyToOne
    @JoinColumn(name = "channel_id")
    private Channel channel;

    public CampaignPromotionsInChannels() {
    }

    /**
     * Does not add the link to the campaign's set; the caller adds it there so that the cascade
     * from the campaign persists it.
     */
    public CampaignPromotionsInChannels(CampaignPromotion campaignPromotion, Channel channel) {
        this.campaignPromotion = campaignPromotion;
        this.channel = channel;
    }

    public Long getId() {
        return id;
    }

    public CampaignPromotion getCampaignPromotion() {
        return campaignPromotion;
    }

    public void setCampaignPromotion(CampaignPromotion campaignPromotion) {
        this.campaignPromotion = campaignPromotion;
    }

    /**
     * Read by CampaignPromotion.getSupportedChannels; a null channel here shows up as a null entry
     * in that list.
     */
    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }
}
