package com.pelvaro.cpbm.billing.export.transform.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Export form of an address.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Address {

    @XmlElement(name = "City")
    private String city;
    @XmlElement(name = "Country")
    private String country;
    @XmlElement(name = "PostalCode")
    private String postalCode;

    // JAXB needs this no-argument constructor.
    public Address() {

    }

    // Throws NullPointerException if address is null.
    public Address(com.galvedex.model.Address address) {
        // Any part may be null; JAXB then leaves its element out.
        this.city = address.getCity();
        this.country = address.getCountry();
        this.postalCode = address.getPostalCode();
    }

}
