/*
 * Maps one row of sequences, keyed by a unique name, holding the current value, the step, the
 * lower and upper bounds, the rotate flag and an optional format pattern. The class only stores
 * these values through getters and setters; no code here advances, bounds or formats the value.
 */
package com.galvedex.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A named number sequence: the current value moves by incrementBy between minValue and maxValue,
 * wrapping around when rotate is set; pattern formats the value.
 */
@Entity
@Table(name = "sequences")
public class Sequence implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The name is required and unique, so a second sequence with a name already in the table is
     * refused by the database constraint when it is saved.
     */
    @Column(name = "name", nullable = false, unique = true)
    private String name;

    @Column(name = "value")
    private Long value;

    @Column(name = "increment_by")
    private Long incrementBy;

    @Column(name = "min_value")
    private Long minValue;

    @Column(name = "max_value")
    private Long maxValue;

    @Column(name = "pattern")
    private String pattern;

    /**
     * A primitive, so rotate is false unless set, in both constructors alike.
     */
    @Column(name = "rotate")
    private boolean rotate;

    /**
     * Used when a row is loaded; every Long field stays null until it is filled from the row or
     * set by hand.
     */
    public Sequence() {
    }

    /** A plain counter: the first value is 1, then up by 1 without a pattern or rotation. */
    public Sequence(String name) {
        this.name = name;
        // With value 0, a step of 1 and bounds from 1 to Long.MAX_VALUE the counter covers all
        // positive longs; pattern is left null.
        this.value = 0L;
        this.incrementBy = 1L;
        this.minValue = 1L;
        this.maxValue = Long.MAX_VALUE;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    public Long getIncrementBy() {
        return incrementBy;
    }

    public void setIncrementBy(Long incrementBy) {
        this.incrementBy = incrementBy;
    }

    public Long getMinValue() {
        return minValue;
    }

    public void setMinValue(Long minValue) {
        this.minValue = minValue;
    }

    public Long getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Long maxValue) {
        this.maxValue = maxValue;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public boolean isRotate() {
        return rotate;
    }

    public void setRotate(boolean rotate) {
        this.rotate = rotate;
    }
}
