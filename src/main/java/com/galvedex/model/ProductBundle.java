/*
 * Persists a product bundle with its name, description, code, sort order, publish and trial flags,
 * its rate card, an optional resource type with a business constraint, its service instance and
 * audit users. The rate card is saved and removed along with the bundle through the cascade.
 * Equality and hashing go by the database id, as in Product.
 */
package com.galvedex.model;

import java.util.Date;

import javax.persistence.CascadeType;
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

import com.galvedex.model.ServiceResourceType.ResourceConstraint;

/**
 * A product bundle: what a customer subscribes to, priced by its rate card, optionally for a
 * resource type of a service instance.
 */
@Entity
@Table(name = "product_bundles")
@SoftDelete
public class ProductBundle implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    @Column(length = 4000)
    private String description;

    private String code;

    /**
     * A primitive int, so an unset sort order is 0.
     */
    @Column(name = "sort_order")
    private int sortOrder;

    /**
     * Stored in the publish column; the getter is getPublish rather than isPublish.
     */
    private boolean publish;

    @Column(name = "trial_eligibility")
    private boolean trialEligibility;

    /**
     * Cascade ALL on a many-to-one: persisting, merging or removing the bundle does the same to
     * its rate card. Removing a bundle through the entity manager therefore also removes its rate
     * card.
     */
    @ManyToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "rate_card_id")
    private RateCard rateCard;

    @ManyToOne
    @JoinColumn(name = "resource_type_id")
    private ServiceResourceType resourceType;

    @Column(name = "business_constraint")
    private ResourceConstraint businessConstraint;

    /**
     * The join column is nullable by default, so a bundle may have no service instance.
     */
    @ManyToOne
    @JoinColumn(name = "service_instance_id")
    private ServiceInstance serviceInstanceId;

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

    /**
     * There is no setId here, unlike in Product: the id comes only from the database identity
     * column on insert.
     */
    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean getPublish() {
        return publish;
    }

    public void setPublish(boolean publish) {
        this.publish = publish;
    }

    public boolean getTrialEligibility() {
        return trialEligibility;
    }

    public void setTrialEligibility(boolean trialEligibility) {
        this.trialEligibility = trialEligibility;
    }

    public RateCard getRateCard() {
        return rateCard;
    }

    public void setRateCard(RateCard rateCard) {
        this.rateCard = rateCard;
    }

    public ServiceResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ServiceResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public ResourceConstraint getBusinessConstraint() {
        return businessConstraint;
    }

    public void setBusinessConstraint(ResourceConstraint businessConstraint) {
        this.businessConstraint = businessConstraint;
    }

    /** The service instance of the bundle (despite the name, the instance itself). */
    public ServiceInstance getServiceInstanceId() {
        return serviceInstanceId;
    }

    public void setServiceInstanceId(ServiceInstance serviceInstanceId) {
        this.serviceInstanceId = serviceInstanceId;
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
     * Equal by id: bundles are looked up in the maps of cached channel revisions with instances
     * loaded elsewhere.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Two unsaved bundles, both with null ids, are equal only when they are the same object.
        if (!(other instanceof ProductBundle) || id == null) {
            return false;
        }
        return id.equals(((ProductBundle) other).getId());
    }

    @Override
    public int hashCode() {
        // The hash switches from the identity hash to the id's hash when the bundle is first
        // saved. A bundle placed in a hash-based set, or used as a map key, before then is not
        // found by lookup afterwards.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
