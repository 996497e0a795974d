/*
 * Maps a promotional campaign row and the two child sets it owns: its channel links and its
 * per-currency fixed amounts. Both sets cascade every operation from the campaign and delete rows
 * taken out of them, and their setters refill the loaded sets in place. The state is not stored;
 * it is worked out on each call from the current time and the start and end dates.
 * getSupportedChannels reads the channels through the links.
 */
package com.galvedex.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * A promotional campaign: a trial or a discount (percentage, or a fixed amount per currency) that
 * tenants get with a promotion token, in the channels the campaign is offered in.
 */
@Entity
@Table(name = "campaign_promotions")
public class CampaignPromotion implements EntityBase {

    private static final long serialVersionUID = 1L;

    /** How the discount is given. */
    public enum DiscountType {
        PERCENTAGE, FIXED_AMOUNT
    }

    /** Where the campaign stands relative to its start and end dates. */
    public enum State {
        /**
         * Not persisted; getState derives one of these from the clock on each call.
         */
        SCHEDULED, ACTIVE, EXPIRED;

        /**
         * Exposes the constant's name through a bean-style getter, e.g. "ACTIVE" for ACTIVE.
         */
        public String getName() {
            return name();
        }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Stored on this row, unlike promoCode below.
     */
    private String code;

    /** The code of the campaign's token; taken from and copied to the tokens, not stored here. */
    @Transient
    private String promoCode;

    @Column(name = "start_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date startDate;

    @Column(name = "end_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date endDate;

    /**
     * Primitive column, so a new campaign starts with 0 here.
     */
    @Column(name = "duration_days")
    private int durationDays;

    @Column(name = "max_accounts")
    private int maxAccounts;

    @Column(name = "discount_type")
    private DiscountType discountType;

    /**
     * Up to 19 digits with 4 after the point, so 12.5 is kept as 12.5000.
     */
    @Column(name = "percent_off", precision = 19, scale = 4)
    private BigDecimal percentOff;

    private boolean trial;

    private boolean enabled;

    /**
     * Cascade ALL saves and deletes links with the campaign, and orphanRemoval deletes a link row
     * once it leaves this set, so the set must stay the one Hibernate tracks.
     */
    @OneToMany(mappedBy = "campaignPromotion", cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<CampaignPromotionsInChannels> campaignPromotionsInChannels = new HashSet<CampaignPromotionsInChannels>();

    /**
     * Same cascade and orphan rules as the channel links; each element holds one currency's
     * amount.
     */
    @OneToMany(mappedBy = "campaignPromotion", cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<CampaignPromotionDiscountAmount> campaignPromotionDiscountAmount =
            new HashSet<CampaignPromotionDiscountAmount>();

    @ManyToOne
    @JoinColumn(name = "create_by")
    private User createBy;

    @ManyToOne
    @JoinColumn(name = "update_by")
    private User updateBy;

    public Long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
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

    public int getDurationDays() {
        return durationDays;
    }

    public void setDurationDays(int durationDays) {
        this.durationDays = durationDays;
    }

    public int getMaxAccounts() {
        return maxAccounts;
    }

    public void setMaxAccounts(int maxAccounts) {
        this.maxAccounts = maxAccounts;
    }

    public DiscountType getDiscountType() {
        return discountType;
    }

    public void setDiscountType(DiscountType discountType) {
        this.discountType = discountType;
    }

    public BigDecimal getPercentOff() {
        return percentOff;
    }

    public void setPercentOff(BigDecimal percentOff) {
        this.percentOff = percentOff;
    }

    public boolean isTrial() {
        return trial;
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Set<CampaignPromotionsInChannels> getCampaignPromotionsInChannels() {
        return campaignPromotionsInChannels;
    }

    public void setCampaignPromotionsInChannels(Set<CampaignPromotionsInChannels> campaignPromotionsInChannels) {
        // Hibernate removes orphans from the set it loaded, so the set is refilled, not replaced.
        if (campaignPromotionsInChannels != this.campaignPromotionsInChannels) {
            // The identity check matters: given the set this field already holds, clear would
            // empty it and addAll would then copy nothing back, losing every element.
            this.campaignPromotionsInChannels.clear();
            this.campaignPromotionsInChannels.addAll(campaignPromotionsInChannels);
        }
    }

    public Set<CampaignPromotionDiscountAmount> getCampaignPromotionDiscountAmount() {
        return campaignPromotionDiscountAmount;
    }

    public void setCampaignPromotionDiscountAmount(Set<CampaignPromotionDiscountAmount> campaignPromotionDiscountAmount) {
        // Hibernate removes orphans from the set it loaded, so the set is refilled, not replaced.
        if (campaignPromotionDiscountAmount != this.campaignPromotionDiscountAmount) {
            // Same identity guard: clearing the held set and then copying it into itself would
            // empty it.
            this.campaignPromotionDiscountAmount.clear();
            this.campaignPromotionDiscountAmount.addAll(campaignPromotionDiscountAmount);
        }
    }

    /**
     * The channels the campaign is offered in, from its channel links.
     */
    public List<Channel> getSupportedChannels() {
        // A new list on each call, so callers may change it; its order follows the set's
        // iteration, and a channel linked twice appears twice.
        List<Channel> channels = new ArrayList<Channel>();
        if (campaignPromotionsInChannels != null) {
            for (CampaignPromotionsInChannels link : campaignPromotionsInChannels) {
                channels.add(link.getChannel());
            }
        }
        return channels;
    }

    /**
     * SCHEDULED before the start date, EXPIRED after the end date (which still counts as a whole
     * day), otherwise ACTIVE.
     */
    public State getState() {
        // The checks run in order, so a start still ahead wins even when the end has passed; a
        // null date skips its check, and with both null the campaign is ACTIVE.
        Date now = new Date();
        // A start equal to now is not before it, so the campaign is already ACTIVE at its start
        // instant.
        if (startDate != null && now.before(startDate)) {
            return State.SCHEDULED;
        }
        // The end is pushed back 86,400,000 ms, one day: with an end date at 00:00 of a day the
        // campaign stays ACTIVE until 00:00 of the next day and is EXPIRED from that very instant,
        // since not-before includes equality.
        if (endDate != null && !now.before(new Date(endDate.getTime() + 24L * 60 * 60 * 1000))) {
            return State.EXPIRED;
        }
        return State.ACTIVE;
    }

    public User getCreateBy() {
        return createBy;
    }

    public void setCreateBy(User createBy) {
        this.createBy = createBy;
    }

    public User getUpdateBy() {
        return updateBy;
    }

    public void setUpdateBy(User updateBy) {
        this.updateBy = updateBy;
    }
}
