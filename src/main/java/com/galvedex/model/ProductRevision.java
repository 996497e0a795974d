/*
 * Holds, in memory only, a product as it stands at one revision, together with the mediation rules
 * and product charges that belong to it at that revision. Callers fill it through the setters, and
 * both lists start empty rather than null. Two instances count as the same when their products are
 * equal and their revisions are equal, so sets and maps keyed on it merge copies built separately
 * for the same pair.
 */
package com.galvedex.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

/**
 * Not persisted: a product as of a revision, with its mediation rules and charges.
 */
public class ProductRevision {

    private Product product;

    private Revision revision;

    private List<MediationRule> mediationRules = new ArrayList<MediationRule>();

    private List<ProductCharge> productCharges = new ArrayList<ProductCharge>();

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

    public List<MediationRule> getMediationRules() {
        return mediationRules;
    }

    public void setMediationRules(List<MediationRule> mediationRules) {
        this.mediationRules = mediationRules;
    }

    public List<ProductCharge> getProductCharges() {
        return productCharges;
    }

    public void setProductCharges(List<ProductCharge> productCharges) {
        this.productCharges = productCharges;
    }

    /** Equal by product and revision: the same product revision read from another channel revision copy. */
    @Override
    public boolean equals(Object other) {
        // ObjectUtils.equals treats two nulls as equal, so two instances with neither a product
        // nor a revision are equal. Otherwise the result rests on Product.equals and
        // Revision.equals.
        return other instanceof ProductRevision && ObjectUtils.equals(product, ((ProductRevision) other).getProduct())
                && ObjectUtils.equals(revision, ((ProductRevision) other).getRevision());
    }

    @Override
    public int hashCode() {
        // Kept in line with equals: ObjectUtils.hashCode gives 0 for null, so an instance with
        // both fields null hashes to 0.
        return ObjectUtils.hashCode(product) * 31 + ObjectUtils.hashCode(revision);
    }
}
