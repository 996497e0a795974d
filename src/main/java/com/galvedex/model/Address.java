/*
 * Holds city, country and postal code as plain columns of whatever entity embeds it; it has no id
 * or table of its own, and each property has only a getter and a setter.
 */
package com.galvedex.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * A postal address, embedded in the tenant row and carried by credit cards.
 */
@Embeddable
public class Address implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These column names land unchanged in the embedding entity's table, so one entity embedding
     * two Address fields needs column overrides.
     */
    @Column(name = "city")
    private String city;

    @Column(name = "country")
    private String country;

    @Column(name = "postal_code")
    private String postalCode;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }
}
