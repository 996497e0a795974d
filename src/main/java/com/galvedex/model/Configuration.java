/*
 * Persists one named setting per row of the configurations table. Besides the raw string value,
 * each row records its module and component, a Java type name and a validator hint for new values.
 * Two separate flags record whether encryption is required and whether the stored value is
 * encrypted now. The class only holds this state; no method here converts, validates or encrypts
 * the value.
 */
package com.galvedex.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A portal configuration property stored in the database: its name, value (possibly encrypted)
 * and the hints used to validate a new value.
 */
@Entity
@Table(name = "configurations")
public class Configuration implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The mapping declares the name required and unique, giving one row per property name.
     */
    @Column(name = "name", nullable = false, unique = true)
    private String name;

    /**
     * Up to 4000 characters; the same column holds the value whether or not it is currently
     * encrypted.
     */
    @Column(name = "value", length = 4000)
    private String value;

    @Column(name = "module")
    private String module;

    @Column(name = "component")
    private String component;

    @Column(name = "java_type")
    private String javaType;

    @Column(name = "validator_hint", length = 1024)
    private String validatorHint;

    /**
     * Whether the value must be encrypted. currentlyEncrypted says whether the stored value
     * already is, so a row that requires encryption but is not yet encrypted is the case where the
     * two flags differ.
     */
    @Column(name = "encryption_required")
    private boolean encryptionRequired;

    @Column(name = "currently_encrypted")
    private boolean currentlyEncrypted;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getJavaType() {
        return javaType;
    }

    public void setJavaType(String javaType) {
        this.javaType = javaType;
    }

    public String getValidatorHint() {
        return validatorHint;
    }

    public void setValidatorHint(String validatorHint) {
        this.validatorHint = validatorHint;
    }

    public boolean isEncryptionRequired() {
        return encryptionRequired;
    }

    public void setEncryptionRequired(boolean encryptionRequired) {
        this.encryptionRequired = encryptionRequired;
    }

    public boolean isCurrentlyEncrypted() {
        return currentlyEncrypted;
    }

    public void setIsCurrentlyEncrypted(boolean currentlyEncrypted) {
        this.currentlyEncrypted = currentlyEncrypted;
    }
}
