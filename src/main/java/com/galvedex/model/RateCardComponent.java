/*
 * Maps one component of a rate card, flagged as recurring or one-time, with a description and the
 * users who created and updated it. The rate card link lives on this side, so setRateCard alone
 * decides which card the component belongs to in the database. The id starts at 0 instead of null,
 * and since equals and hashCode are not overridden, components compare by identity in the card's
 * HashSet.
 */
package com.galvedex.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A component of a rate card: the one-time or the recurring part that charges are priced for.
 */
@Entity
@Table(name = "rate_card_components")
public class RateCardComponent implements EntityBase {

    private static final long serialVersionUID = 1L;

    /** Starts at 0, not null: callers recognise a new, unsaved component by {@code getId() == 0}. */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id = 0L;

    /**
     * Only this field fills rate_card_id. Adding the component to the card's set without setting
     * it leaves that column null.
     */
    @ManyToOne
    @JoinColumn(name = "rate_card_id")
    private RateCard rateCard;

    /**
     * The setter is setIsRecurring while the getter is isRecurring. False marks the one-time
     * component.
     */
    @Column(name = "is_recurring")
    private boolean isRecurring;

    /**
     * Length 4000 sets the column size for schema generation only.
     */
    @Column(length = 4000)
    private String description;

    @ManyToOne
    @JoinColumn(name = "created_by")
    private User createdBy;

    @ManyToOne
    @JoinColumn(name = "updated_by")
    private User updatedBy;

    public Long getId() {
        return id;
    }

    public RateCard getRateCard() {
        return rateCard;
    }

    public void setRateCard(RateCard rateCard) {
        this.rateCard = rateCard;
    }

    public boolean isRecurring() {
        return isRecurring;
    }

    public void setIsRecurring(boolean isRecurring) {
        this.isRecurring = isRecurring;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public User getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(User updatedBy) {
        this.updatedBy = updatedBy;
    }
}
