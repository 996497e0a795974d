package com.pelvaro.cpbm.billing.export.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A sequence element of an export stream: the id of a sort key the stream orders its records by.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Sequence {

    /**
     * No setter: with FIELD access JAXB writes the field directly.
     */
    @XmlAttribute(name = "id", required = true)
    private String id;

    public String getId() {
        return id;
    }

}
