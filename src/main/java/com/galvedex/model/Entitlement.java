/*
 * Maps a row of entitlements, linking a product bundle, a product and a revision with the number
 * of units included. It carries the @SoftDelete marker together with a removal time and remover,
 * plus the users who created and updated it. Because id has a setter and clone is public, a caller
 * can copy an entitlement and clear the copy's id, so that persisting the copy inserts a new row
 * with a generated id.
 */
package com.galvedex.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * Units of a product included in a product bundle from a revision on (-1: unlimited). A row with
 * removedBy set removes the entitlement from its revision on.
 */
@Entity
@Table(name = "entitlements")
@SoftDelete
public class Entitlement implements EntityBase, Cloneable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "product_bundle_id")
    private ProductBundle productBundle;

    @ManyToOne
    @JoinColumn(name = "product_id")
    private Product product;

    @ManyToOne
    @JoinColumn(name = "revision_id")
    private Revision revision;

    /**
     * A primitive int, so a new instance starts with 0 included units.
     */
    @Column(name = "included_units")
    private int includedUnits;

    /** Display flag set on copies of an entitlement; not stored. */
    @Transient
    private boolean allowedUnlimitedEntitlement;

    @ManyToOne
    @JoinColumn(name = "created_by")
    private User createdBy;

    @ManyToOne
    @JoinColumn(name = "updated_by")
    private User updatedBy;

    @Temporal(TemporalType.TIMESTAMP)
    private Date removed;

    @ManyToOne
    @JoinColumn(name = "removed_by")
    private User removedBy;

    public Long getId() {
        return id;
    }

    /**
     * Lets a caller clear or replace the generated id, for instance on a clone.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public ProductBundle getProductBundle() {
        return productBundle;
    }

    public void setProductBundle(ProductBundle productBundle) {
        this.productBundle = productBundle;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Revision getRevision() {
        return revision;
    }

    public void setRevision(Revision revision) {
        this.revision = revision;
    }

    public int getIncludedUnits() {
        return includedUnits;
    }

    public void setIncludedUnits(int includedUnits) {
        this.includedUnits = includedUnits;
    }

    public boolean isAllowedUnlimitedEntitlement() {
        return allowedUnlimitedEntitlement;
    }

    public void setAllowedUnlimitedEntitlement(boolean allowedUnlimitedEntitlement) {
        this.allowedUnlimitedEntitlement = allowedUnlimitedEntitlement;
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

    public Date getRemoved() {
        return removed;
    }

    public void setRemoved(Date removed) {
        this.removed = removed;
    }

    public User getRemovedBy() {
        return removedBy;
    }

    public void setRemovedBy(User removedBy) {
        this.removedBy = removedBy;
    }

    /**
     * Overriding makes clone public, since Object.clone is protected; implementing Cloneable keeps
     * super.clone from throwing.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy. The copy shares the same ProductBundle, Product,
        // Revision and User instances and keeps the id, the removal fields and the transient flag
        // as they are.
        return super.clone();
    }
}
