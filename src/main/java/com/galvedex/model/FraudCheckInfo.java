package com.galvedex.model;

import java.io.Serializable;

/**
 * The details of a credit card fraud check (who, from which IP address, card address) carried
 * by the fraud check event; not persisted.
 */
public class FraudCheckInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private User user;

    /**
     * Kept as given; no format is checked here, so IPv4 and IPv6 text both fit.
     */
    private String ipaddress;

    /**
     * City, country and postal code are plain fields, not an Address.
     */
    private String city;

    private String country;

    private String postalCode;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getIpaddress() {
        return ipaddress;
    }

    public void setIpaddress(String ipaddress) {
        this.ipaddress = ipaddress;
    }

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
