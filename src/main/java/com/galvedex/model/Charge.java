/*
 * Holds the fields shared by the two charge entities: a price in a currency for a catalog at a
 * revision, with who created and last updated it. As a mapped superclass it has no table of its
 * own; each entity subclass maps these columns.
 */
package com.galvedex.model;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * What a row of the table charges holds for both kinds of charge ({@link ProductCharge},
 * {@link RateCardCharge}): a price in one currency from a revision on. A null catalog means the
 * reference price book.
 */
@MappedSuperclass
public abstract class Charge implements EntityBase {

    private static final long serialVersionUID = 1L;

    /**
     * Generated by the database on insert; null until then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "currency_value_id")
    private CurrencyValue currencyValue;

    @ManyToOne
    @JoinColumn(name = "catalog_id")
    private Catalog catalog;

    /**
     * Precision 19, scale 4: up to 15 digits before the point and 4 after, so 9.99 is stored as
     * 9.9900.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal price;

    @ManyToOne
    @JoinColumn(name = "revision_id")
    private Revision revision;

    @ManyToOne
    @JoinColumn(name = "created_by")
    private User createdBy;

    @ManyToOne
    @JoinColumn(name = "updated_by")
    private User updatedBy;

    /**
     * Not filled by the constructor; stays null until setUpdatedAt is called.
     */
    @Column(name = "updated_at")
    @Temporal(TemporalType.TIMESTAMP)
    private Date updatedAt;

    /**
     * JPA needs a no-argument constructor to create the object when loading a row.
     */
    protected Charge() {
    }

    /**
     * Sets every field but id and updatedAt; updatedBy is taken as given, even for a new charge.
     */
    protected Charge(CurrencyValue currencyValue, Catalog catalog, BigDecimal price, User createdBy, User updatedBy,
            Revision revision) {
        this.currencyValue = currencyValue;
        this.catalog = catalog;
        this.price = price;
        this.createdBy = createdBy;
        this.updatedBy = updatedBy;
        this.revision = revision;
    }

    public Long getId() {
        return id;
    }

    public CurrencyValue getCurrencyValue() {
        return currencyValue;
    }

    public void setCurrencyValue(CurrencyValue currencyValue) {
        this.currencyValue = currencyValue;
    }

    public Catalog getCatalog() {
        return catalog;
    }

    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public Revision getRevision() {
        return revision;
    }

    public void setRevision(Revision revision) {
        this.revision = revision;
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

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
