/*
 * A plain serializable holder for card data, not a JPA entity. It carries the card number, the
 * cardholder name both as first and last name and as one full name, and a billing Address. No
 * method derives one name form from the other, so callers set each form they need.
 */
package com.galvedex.model;

import java.io.Serializable;

/**
 * Credit card details exchanged with the payment gateway; not persisted by the portal.
 */
public class CreditCard implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept as a String, so leading zeros and any formatting stay as given.
     */
    private String creditCardNumber;

    private String firstNameOnCard;

    private String lastNameOnCard;

    private String nameOnCard;

    private Address creditCardAddress;

    public String getCreditCardNumber() {
        return creditCardNumber;
    }

    public void setCreditCardNumber(String creditCardNumber) {
        this.creditCardNumber = creditCardNumber;
    }

    public String getFirstNameOnCard() {
        return firstNameOnCard;
    }

    public void setFirstNameOnCard(String firstNameOnCard) {
        this.firstNameOnCard = firstNameOnCard;
    }

    public String getLastNameOnCard() {
        return lastNameOnCard;
    }

    public void setLastNameOnCard(String lastNameOnCard) {
        this.lastNameOnCard = lastNameOnCard;
    }

    public String getNameOnCard() {
        return nameOnCard;
    }

    public void setNameOnCard(String nameOnCard) {
        this.nameOnCard = nameOnCard;
    }

    public Address getCreditCardAddress() {
        return creditCardAddress;
    }

    public void setCreditCardAddress(Address creditCardAddress) {
        this.creditCardAddress = creditCardAddress;
    }
}
