package com.galvedex.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Not persisted: a product bundle as of a revision, with its entitlements, provisioning
 * constraints and rate card charges.
 */
public class ProductBundleRevision {

    private ProductBundle productBundle;

    private Revision revision;

    /**
     * A setter may replace any list with null. agreesWith reads a null constraint list as no
     * constraints and returns true.
     */
    private List<Entitlement> entitlements = new ArrayList<Entitlement>();

    private List<ProvisioningConstraint> provisioningConstraints = new ArrayList<ProvisioningConstraint>();

    private List<RateCardCharge> rateCardCharges = new ArrayList<RateCardCharge>();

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

    public List<Entitlement> getEntitlements() {
        return entitlements;
    }

    public void setEntitlements(List<Entitlement> entitlements) {
        this.entitlements = entitlements;
    }

    public List<ProvisioningConstraint> getProvisioningConstraints() {
        return provisioningConstraints;
    }

    public void setProvisioningConstraints(List<ProvisioningConstraint> provisioningConstraints) {
        this.provisioningConstraints = provisioningConstraints;
    }

    public List<RateCardCharge> getRateCardCharges() {
        return rateCardCharges;
    }

    public void setRateCardCharges(List<RateCardCharge> rateCardCharges) {
        this.rateCardCharges = rateCardCharges;
    }

    /**
     * Whether the bundle's provisioning constraints on the component allow at least one of the
     * given values. No values (null or empty) always agree. A value is allowed when no EXCLUDES
     * constraint names it and, if INCLUDES constraints exist for the component, one of them names it.
     */
    public boolean agreesWith(String componentName, Set<String> values) {
        if (values == null || values.isEmpty() || provisioningConstraints == null) {
            return true;
        }
        List<String> includes = new ArrayList<String>();
        List<String> excludes = new ArrayList<String>();
        for (ProvisioningConstraint constraint : provisioningConstraints) {
            // A constraint with a null component name never matches, even when componentName is
            // null.
            if (constraint.getComponentName() != null && constraint.getComponentName().equals(componentName)) {
                // A constraint whose association is null lands in neither list and is ignored.
                if (constraint.getAssociation() == ProvisioningConstraint.AssociationType.INCLUDES) {
                    includes.add(constraint.getValue());
                } else if (constraint.getAssociation() == ProvisioningConstraint.AssociationType.EXCLUDES) {
                    excludes.add(constraint.getValue());
                }
            }
        }
        for (String value : values) {
            // EXCLUDES wins over INCLUDES for the same value. Example: includes {a, b}, excludes
            // {b}; values {b} gives false, values {b, a} gives true.
            if (!excludes.contains(value) && (includes.isEmpty() || includes.contains(value))) {
                return true;
            }
        }
        // Every value was excluded, or was missing from a non-empty include list.
        return false;
    }
}
