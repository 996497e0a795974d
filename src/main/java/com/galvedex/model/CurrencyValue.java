/*
 * Maps a row of currency_value: an ISO code, a display name, an active flag and a decimal
 * conversion factor. getCurrency turns the stored code into a java.util.Currency. Equality rests
 * on the database id, so two loaded copies of the same row compare equal, while an unsaved
 * instance is equal only to itself.
 */
package com.galvedex.model;

import java.math.BigDecimal;
import java.util.Currency;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A currency known to the portal, with its conversion factor (used by reports to convert totals).
 */
@Entity
@Table(name = "currency_value")
public class CurrencyValue implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "currency_code")
    private String currencyCode;

    @Column(name = "currency_name")
    private String currencyName;

    /**
     * 19 digits in all with 8 after the point, e.g. 1.08250000.
     */
    @Column(name = "conversion_factor", precision = 19, scale = 8)
    private BigDecimal conversionFactor;

    private boolean active;

    public Long getId() {
        return id;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public BigDecimal getConversionFactor() {
        return conversionFactor;
    }

    public void setConversionFactor(BigDecimal conversionFactor) {
        this.conversionFactor = conversionFactor;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The java.util.Currency for the currency code (null when no code is set).
     */
    public Currency getCurrency() {
        // Currency.getInstance throws IllegalArgumentException when the code is not a known ISO
        // 4217 code, so a bad stored code fails here instead of returning null.
        return currencyCode == null ? null : Currency.getInstance(currencyCode);
    }

    /**
     * Equal by id: charges of cached channel revisions are compared with the tenant's currency.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // An unsaved instance has no id, so it is equal only to itself through the identity check
        // above.
        if (!(other instanceof CurrencyValue) || id == null) {
            return false;
        }
        return id.equals(((CurrencyValue) other).getId());
    }

    @Override
    public int hashCode() {
        // Falls back to the identity hash while id is null, so the hash changes once an id is
        // assigned; an instance placed in a hash-based collection before saving may not be found
        // there afterwards.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
