/*
 * A lookup entity for the charge_recurrence_frequencies table. Each row pairs an internal name
 * with a display name and a length in months. The database identity column generates the id, so it
 * stays null until the row is persisted, and it has no setter.
 */
package com.galvedex.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * How often a rate card's recurring charge recurs; the name NONE means no recurring charge.
 */
@Entity
@Table(name = "charge_recurrence_frequencies")
public class ChargeRecurrenceFrequency implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    @Column(name = "display_name")
    private String displayName;

    /**
     * Stored as a nullable Integer, so a row may carry no month count; callers must check for null
     * before unboxing.
     */
    @Column(name = "frequency_in_months")
    private Integer frequencyInMonths;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Integer getFrequencyInMonths() {
        return frequencyInMonths;
    }

    public void setFrequencyInMonths(Integer frequencyInMonths) {
        this.frequencyInMonths = frequencyInMonths;
    }
}
