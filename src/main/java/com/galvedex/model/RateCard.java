/*
 * Maps a product bundle's rate card row: its charge recurrence frequency, start timestamp and
 * description, plus the users who created and last updated it. Its components are
 * RateCardComponent rows that hold the rate_card_id key. Every persistence operation on the card
 * cascades to them, but orphan removal is off, so a component dropped from the set is not deleted.
 * Charges are priced per component through RateCardCharge.
 */
package com.galvedex.model;

import java.util.Date;
import java.util.HashSet;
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

/**
 * The rate card of a product bundle: its charge frequency and its (one-time and recurring)
 * components.
 */
@Entity
@Table(name = "rate_cards")
public class RateCard implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Named after the column charge_type_id, although the type is ChargeRecurrenceFrequency.
     */
    @ManyToOne
    @JoinColumn(name = "charge_type_id")
    private ChargeRecurrenceFrequency chargeType;

    @Column(name = "start_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date startDate;

    /**
     * Length 4000 sets the column size for schema generation. JPA does not check the length in
     * Java.
     */
    @Column(length = 4000)
    private String description;

    @ManyToOne
    @JoinColumn(name = "product_bundle_id")
    private ProductBundle productBundle;

    /**
     * The component side writes rate_card_id, so each component must be linked back with
     * setRateCard before saving. RateCardComponent does not override equals or hashCode, so this
     * HashSet tells components apart by identity.
     */
    @OneToMany(mappedBy = "rateCard", cascade = CascadeType.ALL)
    private Set<RateCardComponent> rateCardComponents = new HashSet<RateCardComponent>();

    @ManyToOne
    @JoinColumn(name = "created_by")
    private User createdBy;

    @ManyToOne
    @JoinColumn(name = "updated_by")
    private User updatedBy;

    public Long getId() {
        return id;
    }

    public ChargeRecurrenceFrequency getChargeType() {
        return chargeType;
    }

    public void setChargeType(ChargeRecurrenceFrequency chargeType) {
        this.chargeType = chargeType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ProductBundle getProductBundle() {
        return productBundle;
    }

    public void setProductBundle(ProductBundle productBundle) {
        this.productBundle = productBundle;
    }

    public Set<RateCardComponent> getRateCardComponents() {
        return rateCardComponents;
    }

    /**
     * Replaces the set wholesale. Components in the old set are not deleted, and those in the new
     * set still need their rateCard set.
     */
    public void setRateCardComponents(Set<RateCardComponent> rateCardComponents) {
        this.rateCardComponents = rateCardComponents;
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
