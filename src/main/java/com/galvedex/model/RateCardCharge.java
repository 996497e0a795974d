/*
 * Maps the rows of the charges table that price a rate card component. It shares the table with
 * ProductCharge and picks out its own rows through the @Where filter on a non-null
 * rate_card_component_id. The Charge superclass handles currency, catalog, price, users and
 * revision; this class adds the component link and an optional description.
 */
package com.galvedex.model;

import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Where;

/**
 * The price of a rate card component of a bundle. Shares the table charges with
 * {@link ProductCharge}; its rows are the ones with a rate_card_component_id.
 */
@Entity
@Table(name = "charges")
@Where(clause = "rate_card_component_id is not null")
public class RateCardCharge extends Charge {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "rate_card_component_id")
    private RateCardComponent rateCardComponent;

    /**
     * Set only by the constructor that takes a description. The other constructor leaves it null.
     */
    private String description;

    public RateCardCharge() {
    }

    /**
     * The arguments come in a different order from the other constructor: the component follows
     * price here but comes first there.
     */
    public RateCardCharge(CurrencyValue currencyValue, Catalog catalog, BigDecimal price,
            RateCardComponent rateCardComponent, User createdBy, User updatedBy, Revision revision) {
        super(currencyValue, catalog, price, createdBy, updatedBy, revision);
        this.rateCardComponent = rateCardComponent;
    }

    public RateCardCharge(RateCardComponent rateCardComponent, CurrencyValue currencyValue, Catalog catalog,
            BigDecimal price, String description, User createdBy, User updatedBy, Revision revision) {
        super(currencyValue, catalog, price, createdBy, updatedBy, revision);
        this.rateCardComponent = rateCardComponent;
        this.description = description;
    }

    public RateCardComponent getRateCardComponent() {
        return rateCardComponent;
    }

    public void setRateCardComponent(RateCardComponent rateCardComponent) {
        this.rateCardComponent = rateCardComponent;
    }
}
