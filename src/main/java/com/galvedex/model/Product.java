/*
 * Persists a usage product: its name, code, unit of measure, image, sort order and category, the
 * service instance it belongs to, replacement and removal-revision markers, and audit users. clone
 * makes copies, and equality and hashing go by the database id, so a copy and the loaded row count
 * as the same product. One flag is transient and exists only on the object in memory.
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
 * A usage product of a service instance, priced per unit of measure. A removed product may be
 * replaced by a new one from the revision it was removed in.
 */
@Entity
@Table(name = "products")
@SoftDelete
public class Product implements EntityBase, Cloneable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String code;

    private String uom;

    @Column(name = "image_path")
    private String imagePath;

    /**
     * A primitive, so a product built without a sort order sorts as 0.
     */
    @Column(name = "sort_order")
    private long sortOrder;

    /**
     * A Boolean object, so besides true and false it can be null when never set.
     */
    private Boolean discrete;

    @ManyToOne
    @JoinColumn(name = "category_id")
    private Category category;

    @ManyToOne
    @JoinColumn(name = "service_instance_id")
    private ServiceInstance serviceInstance;

    /**
     * The getter and setter are named getIsReplaced and setIsReplaced after the field, not the
     * usual isReplaced form.
     */
    @Column(name = "is_replaced")
    private boolean isReplaced;

    @ManyToOne
    @JoinColumn(name = "removed_in_revision_id")
    private Revision removedInRevision;

    /** Display flag set on copies of a product; not stored. */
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
     * Public, unlike in ProductBundle. A product given an id here takes part in equals and
     * hashCode as that stored product.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUom() {
        return uom;
    }

    public void setUom(String uom) {
        this.uom = uom;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Boolean getDiscrete() {
        return discrete;
    }

    public void setDiscrete(Boolean discrete) {
        this.discrete = discrete;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public ServiceInstance getServiceInstance() {
        return serviceInstance;
    }

    public void setServiceInstance(ServiceInstance serviceInstance) {
        this.serviceInstance = serviceInstance;
    }

    public boolean getIsReplaced() {
        return isReplaced;
    }

    public void setIsReplaced(boolean isReplaced) {
        this.isReplaced = isReplaced;
    }

    public Revision getRemovedInRevision() {
        return removedInRevision;
    }

    public void setRemovedInRevision(Revision removedInRevision) {
        this.removedInRevision = removedInRevision;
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

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy. The copy keeps the same id, so it equals the
        // original. It also shares the original's Category, ServiceInstance, Revision, User and
        // Date objects, so changing one of those through the copy changes the original's too.
        return super.clone();
    }

    /**
     * Equal by id: copies of a product and products of cached channel revisions must match the
     * product they stand for (list removal, map lookups).
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // An unsaved product, with a null id, equals only itself. A saved product never equals an
        // unsaved one, because id.equals(null) is false.
        if (!(other instanceof Product) || id == null) {
            return false;
        }
        return id.equals(((Product) other).getId());
    }

    @Override
    public int hashCode() {
        // Until an id is assigned, the hash is the identity hash; it changes to the id's hash once
        // an id is set. A product put in a HashSet or used as a map key before saving is therefore
        // not found there afterwards.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
