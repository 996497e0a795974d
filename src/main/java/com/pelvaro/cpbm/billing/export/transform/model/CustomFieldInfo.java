package com.pelvaro.cpbm.billing.export.transform.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Export form of one custom field: its name and value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomFieldInfo {

    @XmlElement(name = "Name", required = true)
    private String name;
    @XmlElement(name = "Value")
    private String value;

    // JAXB needs this no-argument constructor.
    public CustomFieldInfo() {

    }

    /**
     * The value may be null, as when a custom field setter was given null.
     */
    public CustomFieldInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }

}
