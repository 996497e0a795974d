/*
 * Mutable bean for one property: its value string plus the type, validation and encryption flag
 * that describe it. No field is checked or given a default.
 */
package com.pelvaro.cpbm.platform.admin.service.utils;

/**
 * One configured property of a service instance as handed to its connector.
 */
public class ServiceInstanceProperty {

    /**
     * This is a Boolean, not a boolean, so a flag that was never set reads as null rather than
     * false, and callers testing it must allow for null.
     */
    private Boolean isEncrypted;

    private String type;

    private String validation;

    private String value;

    public Boolean getIsEncrypted() {
        return isEncrypted;
    }

    public void setIsEncrypted(Boolean isEncrypted) {
        this.isEncrypted = isEncrypted;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValidation() {
        return validation;
    }

    public void setValidation(String validation) {
        this.validation = validation;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
