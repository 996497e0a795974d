/*
 * Persists a link between a catalog and a currency value, with the user who added it, as a row of
 * supported_currencies. The public no-argument constructor lets JPA or callers build an empty link
 * and fill it through the setters. The three-argument constructor sets all three references at
 * once.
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
 * A currency that a catalog sells in.
 */
@Entity
@Table(name = "supported_currencies")
public class SupportedCurrency implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * None of the three join columns is declared non-null, so a link may be stored with any of
     * them missing.
     */
    @ManyToOne
    @JoinColumn(name = "catalog_id")
    private Catalog catalog;

    @ManyToOne
    @JoinColumn(name = "currency_value_id")
    private CurrencyValue currency;

    @ManyToOne
    @JoinColumn(name = "created_by")
    private User createdBy;

    public SupportedCurrency() {
    }

    public SupportedCurrency(Catalog catalog, CurrencyValue currency, User createdBy) {
        this.catalog = catalog;
        this.currency = currency;
        this.createdBy = createdBy;
    }

    public Long getId() {
        return id;
    }

    public Catalog getCatalog() {
        return catalog;
    }

    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
    }

    public CurrencyValue getCurrency() {
        return currency;
    }

    public void setCurrency(CurrencyValue currency) {
        this.currency = currency;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }
}
