/*
 * Maps one provisioning rule row for a product bundle: a component name, an INCLUDES or EXCLUDES
 * association and a component value, tied to a revision. ProductBundleRevision.agreesWith collects
 * the rules for one component and lets a value pass only if no EXCLUDES rule names it and, when
 * INCLUDES rules exist, one of them does. The class carries @SoftDelete together with removed and
 * removedBy fields, which record when and by whom a rule was removed.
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

/**
 * Restricts where a bundle can be provisioned: a resource component value that the bundle
 * includes (only these) or excludes, from a revision on.
 */
@Entity
@Table(name = "provisioning_constraints")
@SoftDelete
public class ProvisioningConstraint implements EntityBase {

    private static final long serialVersionUID = 1L;

    /** Whether the value is the only one allowed (INCLUDES) or not allowed (EXCLUDES). */
    public enum AssociationType {
        /**
         * agreesWith ignores any constraint whose association is neither of these, such as null.
         */
        INCLUDES, EXCLUDES
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * agreesWith matches this with String.equals, so the match is exact and case-sensitive, and a
     * null name never matches any component.
     */
    @Column(name = "component_name")
    private String componentName;

    private AssociationType association;

    /**
     * Stored in column val. agreesWith compares it through List.contains, so a value matches only
     * by String.equals.
     */
    @Column(name = "val")
    private String value;

    /**
     * Used only for display; agreesWith never reads it.
     */
    @Column(name = "component_value_display_name")
    private String componentValueDisplayName;

    @ManyToOne
    @JoinColumn(name = "product_bundle_id")
    private ProductBundle productBundle;

    /**
     * The revision the rule belongs to. The four-argument constructor leaves it null.
     */
    @ManyToOne
    @JoinColumn(name = "revision_id")
    private Revision revision;

    /**
     * Removal timestamp with the time of day. It is null on a new rule.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date removed;

    @ManyToOne
    @JoinColumn(name = "removed_by")
    private User removedBy;

    public ProvisioningConstraint() {
    }

    /**
     * Builds an unsaved rule with no revision, no removal data and no display name.
     */
    public ProvisioningConstraint(String componentName, AssociationType association, String value,
            ProductBundle productBundle) {
        this.componentName = componentName;
        this.association = association;
        this.value = value;
        this.productBundle = productBundle;
    }

    public Long getId() {
        return id;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public AssociationType getAssociation() {
        return association;
    }

    public void setAssociation(AssociationType association) {
        this.association = association;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getComponentValueDisplayName() {
        return componentValueDisplayName;
    }

    public void setComponentValueDisplayName(String componentValueDisplayName) {
        this.componentValueDisplayName = componentValueDisplayName;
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
