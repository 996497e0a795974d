/*
 * Maps one row of scheduled_custom_reports, holding a generated id and a frequency kept as free
 * text.
 */
package com.galvedex.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A custom report scheduled to run at a frequency.
 */
@Entity
@Table(name = "scheduled_custom_reports")
public class ScheduledCustomReports implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A plain string; nothing here checks it against a fixed set of frequencies.
     */
    @Column(name = "frequency")
    private String frequency;

    public Long getId() {
        return id;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }
}
