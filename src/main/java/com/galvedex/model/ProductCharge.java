package com.galvedex.model;

import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Where;

/**
 * The price of a product (usage charge). Shares the table charges with {@link RateCardCharge}; its
 * rows are the ones with a product_id.
 */
@Entity
@Table(name = "charges")
@Where(clause = "product_id is not null")
public class ProductCharge extends Charge {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "product_id")
    private Product product;

    public ProductCharge() {
    }

    public ProductCharge(Product product, CurrencyValue currencyValue, Catalog catalog, BigDecimal price,
            User createdBy, User updatedBy, Revision revision) {
        super(currencyValue, catalog, price, createdBy, updatedBy, revision);
        this.product = product;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }
}
