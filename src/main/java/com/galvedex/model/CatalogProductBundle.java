/*
 * Maps one catalog-bundle row stamped with a revision, plus its creator and removal fields. The
 * constructor fills catalog, bundle and creator, and the revision is set afterwards with
 * setRevision.
 */
package com.galvedex.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A product bundle offered in a catalog from a revision on; a row with removedBy set takes the
 * bundle out of the catalog from its revision on.
 */
@Entity
@Table(name = "catalog_product_bundles")
@SoftDelete
public class CatalogProductBundle implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Each of these references is a many-to-one foreign key on this row, so many rows may share
     * one catalog, bundle or revision.
     */
    @ManyToOne
    @JoinColumn(name = "catalog_id")
    private Catalog catalog;

    @ManyToOne
    @JoinColumn(name = "product_bundle_id")
    private ProductBundle productBundle;

    @ManyToOne
    @JoinColumn(name = "revision_id")
    private Revision revision;

    @ManyToOne
    @JoinColumn(name = "created_by")
    private User createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    private Date removed;

    /**
     * Together with removed, records the removal; a non-null removedBy changes what the row means,
     * so set it only on rows that take the bundle out.
     */
    @ManyToOne
    @JoinColumn(name = "removed_by")
    private User removedBy;

    public CatalogProductBundle() {
    }

    /**
     * Leaves revision, removed and removedBy null until their setters are called.
     */
    public CatalogProductBundle(Catalog catalog, ProductBundle productBundle, User createdBy) {
        this.catalog = catalog;
        this.productBundle = productBundle;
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

    public ProductBundle getProductBundle() {
        return productBundle;
    }

    public void setProductBundle(ProductBundle productBundle) {
        this.productBundle = productBundle;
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
}
