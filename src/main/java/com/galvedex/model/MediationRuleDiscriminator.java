/*
 * Persists one condition of a mediation rule: a service discriminator, an equal or not-equal
 * operator, the value it is compared with, a display name for that value and free-form attributes.
 * It is the owning side of the link to its rule, so setMediationRule decides which rule the row
 * belongs to.
 */
package com.galvedex.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A condition of a mediation rule: a usage attribute (service discriminator) must equal, or must
 * not equal, a value.
 */
@Entity
@Table(name = "mediation_rule_discriminators")
public class MediationRuleDiscriminator implements EntityBase {

    private static final long serialVersionUID = 1L;

    /** How the usage attribute is compared with the value. */
    public enum Operator {
        EQUAL_TO, NOT_EQUAL_TO
    }

    /**
     * Generated by the database on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Owns the foreign key behind MediationRule's discriminator set. Adding this object to that
     * set without also setting it here leaves the column null.
     */
    @ManyToOne
    @JoinColumn(name = "mediation_rule_id")
    private MediationRule mediationRule;

    @ManyToOne
    @JoinColumn(name = "service_discriminator_id")
    private ServiceDiscriminator serviceDiscriminator;

    private Operator operator;

    /**
     * Stored apart from the display name in the next field, so the text shown can differ from the
     * value matched.
     */
    @Column(name = "discriminator_value")
    private String discriminatorValue;

    @Column(name = "discriminator_value_display_name")
    private String discriminatorValueDisplayName;

    /**
     * Free text of up to 4000 characters; nothing here parses its format.
     */
    @Column(name = "discriminator_attributes", length = 4000)
    private String discriminatorAttributes;

    @ManyToOne
    @JoinColumn(name = "created_by")
    private User createdBy;

    public Long getId() {
        return id;
    }

    public MediationRule getMediationRule() {
        return mediationRule;
    }

    public void setMediationRule(MediationRule mediationRule) {
        this.mediationRule = mediationRule;
    }

    public ServiceDiscriminator getServiceDiscriminator() {
        return serviceDiscriminator;
    }

    public void setServiceDiscriminator(ServiceDiscriminator serviceDiscriminator) {
        this.serviceDiscriminator = serviceDiscriminator;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public String getDiscriminatorValue() {
        return discriminatorValue;
    }

    public void setDiscriminatorValue(String discriminatorValue) {
        this.discriminatorValue = discriminatorValue;
    }

    public String getDiscriminatorValueDisplayName() {
        return discriminatorValueDisplayName;
    }

    public void setDiscriminatorValueDisplayName(String discriminatorValueDisplayName) {
        this.discriminatorValueDisplayName = discriminatorValueDisplayName;
    }

    public String getDiscriminatorAttributes() {
        return discriminatorAttributes;
    }

    public void setDiscriminatorAttributes(String discriminatorAttributes) {
        this.discriminatorAttributes = discriminatorAttributes;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }
}
