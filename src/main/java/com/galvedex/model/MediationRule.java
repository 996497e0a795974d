/*
 * Persists one mediation rule: the product it feeds, the source usage type, service instance and
 * revision, the combine-or-exclude operator, a conversion factor, a monthly flag and the set of
 * discriminator conditions it owns. The rule and its discriminators are saved together through the
 * cascade, but each discriminator's own mediationRule field holds the link. The row also keeps the
 * creating user, the removing user and a removal time.
 */
package com.galvedex.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Maps a usage type of a service instance onto a product from a revision on: usage matching the
 * discriminators is converted by the conversion factor and combined into, or excluded from, the
 * product.
 */
@Entity
@Table(name = "mediation_rules")
@SoftDelete
public class MediationRule implements EntityBase {

    private static final long serialVersionUID = 1L;

    /** Whether matching usage counts for the product (COMBINE) or is left out (EXCLUDE). */
    public enum Operator {
        COMBINE, EXCLUDE
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "product_id")
    private Product product;

    @ManyToOne
    @JoinColumn(name = "source_usage_type_id")
    private ServiceUsageType serviceUsageType;

    @ManyToOne
    @JoinColumn(name = "service_instance_id")
    private ServiceInstance serviceInstance;

    @ManyToOne
    @JoinColumn(name = "revision_id")
    private Revision revision;

    private Operator operator;

    /**
     * Holds up to 30 digits, 10 of them after the decimal point.
     */
    @Column(name = "conversion_factor", precision = 30, scale = 10)
    private BigDecimal conversionFactor;

    private boolean monthly;

    @Column(length = 4000)
    private String comments;

    /**
     * mappedBy makes MediationRuleDiscriminator.mediationRule the owning side. A discriminator
     * added to this set must also get setMediationRule(this), or its foreign key stays null.
     * Cascade ALL persists, merges and removes the discriminators together with the rule.
     */
    @OneToMany(mappedBy = "mediationRule", cascade = CascadeType.ALL)
    private Set<MediationRuleDiscriminator> mediationRuleDiscriminators = new HashSet<MediationRuleDiscriminator>();

    @ManyToOne
    @JoinColumn(name = "created_by")
    private User createdBy;

    /**
     * Stored as a timestamp; together with removedBy it records the removal on the row itself.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date removed;

    @ManyToOne
    @JoinColumn(name = "removed_by")
    private User removedBy;

    public Long getId() {
        return id;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public ServiceUsageType getServiceUsageType() {
        return serviceUsageType;
    }

    public void setServiceUsageType(ServiceUsageType serviceUsageType) {
        this.serviceUsageType = serviceUsageType;
    }

    public ServiceInstance getServiceInstance() {
        return serviceInstance;
    }

    public void setServiceInstance(ServiceInstance serviceInstance) {
        this.serviceInstance = serviceInstance;
    }

    public Revision getRevision() {
        return revision;
    }

    public void setRevision(Revision revision) {
        this.revision = revision;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public BigDecimal getConversionFactor() {
        return conversionFactor;
    }

    public void setConversionFactor(BigDecimal conversionFactor) {
        this.conversionFactor = conversionFactor;
    }

    public boolean isMonthly() {
        return monthly;
    }

    public void setMonthly(boolean monthly) {
        this.monthly = monthly;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public Set<MediationRuleDiscriminator> getMediationRuleDiscriminators() {
        return mediationRuleDiscriminators;
    }

    /**
     * Replaces the set object itself; passing null makes the getter return null.
     */
    public void setMediationRuleDiscriminators(Set<MediationRuleDiscriminator> mediationRuleDiscriminators) {
        this.mediationRuleDiscriminators = mediationRuleDiscriminators;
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
