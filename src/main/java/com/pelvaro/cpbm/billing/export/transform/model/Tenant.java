package com.pelvaro.cpbm.billing.export.transform.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.collections.MapUtils;

/**
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"uuid", "accountHolderName", "accountType",
        "channel", "state", "creationDate", "activationDate",
        "terminationDate", "currency", "owner", "address", "customFieldInfos"})
public class Tenant {

    @XmlElement(name = "Uuid", required = true)
    protected String uuid;
    @XmlElement(name = "Name", required = true)
    protected String accountHolderName;
    @XmlElement(name = "AccountType", required = true)
    protected String accountType;
    @XmlElement(name = "Channel", required = true)
    protected String channel;
    @XmlElement(name = "State", required = true)
    protected String state;
    @XmlElement(name = "CreationDate", required = true)
    @XmlSchemaType(name = "dateTime")
    protected Date creationDate;
    // The converting constructor never sets this, so it stays null unless setActivationDate is
    // called.
    @XmlElement(name = "ActivationDate", required = true)
    @XmlSchemaType(name = "dateTime")
    protected Date activationDate;
    @XmlElement(name = "TerminationDate", required = true)
    @XmlSchemaType(name = "dateTime")
    protected Date terminationDate;
    @XmlElement(name = "Currency", required = true)
    protected String currency;
    @XmlElement(name = "Owner", required = true)
    protected Owner owner;
    @XmlElement(name = "Address", required = true)
    protected Address address;
    // Starts empty and is never null. It has no setter, so entries are only added in the
    // constructor.
    @XmlElement(name = "CustomField")
    private final List<CustomFieldInfo> customFieldInfos = new ArrayList<CustomFieldInfo>();

    // JAXB needs this no-argument constructor to create instances when reading XML.
    public Tenant() {

    }

    // Copies a domain tenant into export form. It throws NullPointerException if the account type,
    // source channel, state, currency or owner is null; a null address is written empty.
    // terminationDate takes the removal time, which is null for active tenants.
    public Tenant(com.galvedex.model.Tenant tenant) {
        this.accountHolderName = tenant.getAccontHolderName();
        this.accountType = tenant.getAccountType().getName();
        this.channel = tenant.getSourceChannel().getName();
        this.creationDate = tenant.getCreatedAt();
        this.uuid = tenant.getUuid();
        this.owner = new Owner(tenant.getOwner());
        this.address = tenant.getAddress() == null ? new Address() : new Address(tenant.getAddress());
        this.state = tenant.getState().getName();
        this.currency = tenant.getCurrency().getCurrencyName();
        this.terminationDate = tenant.getRemoved();
        // A null or empty custom field map adds no CustomField elements. Entries are added in the
        // map's iteration order.
        if (MapUtils.isNotEmpty(tenant.getCustomFieldMap())) {
            for (Map.Entry<String, String> entry : tenant.getCustomFieldMap().entrySet()) {
                customFieldInfos.add(new CustomFieldInfo(entry.getKey(), entry.getValue()));
            }
        }

    }

    /**
     * Gets the value of the uuid property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * Sets the value of the uuid property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setUuid(String value) {
        this.uuid = value;
    }

    /**
     * Gets the value of the accountHolderName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getAccountHolderName() {
        return accountHolderName;
    }

    /**
     * Sets the value of the accountHolderName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setAccountHolderName(String value) {
        this.accountHolderName = value;
    }

    /**
     * Gets the value of the accountType property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getAccountType() {
        return accountType;
    }

    /**
     * Sets the value of the accountType property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setAccountType(String value) {
        this.accountType = value;
    }

    /**
     * Gets the value of the channel property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getChannel() {
        return channel;
    }

    /**
     * Sets the value of the channel property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setChannel(String value) {
        this.channel = value;
    }

    /**
     * Gets the value of the state property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getState() {
        return state;
    }

    /**
     * Sets the value of the state property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setState(String value) {
        this.state = value;
    }

    /**
     * Gets the value of the creationDate property.
     *
     * @return possible object is
     * {@link java.util.Date }
     */
    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * Sets the value of the creationDate property.
     *
     * @param value allowed object is
     *              {@link java.util.Date }
     */
    public void setCreationDate(Date value) {
        this.creationDate = value;
    }

    /**
     * Gets the value of the activationDate property.
     *
     * @return possible object is
     * {@link java.util.Date }
     */
    public Date getActivationDate() {
        return activationDate;
    }

    /**
     * Sets the value of the activationDate property.
     *
     * @param value allowed object is
     *              {@link java.util.Date }
     */
    public void setActivationDate(Date value) {
        this.activationDate = value;
    }

    /**
     * Gets the value of the terminationDate property.
     *
     * @return possible object is
     * {@link java.util.Date }
     */
    public Date getTerminationDate() {
        return terminationDate;
    }

    /**
     * Sets the value of the terminationDate property.
     *
     * @param value allowed object is
     *              {@link java.util.Date }
     */
    public void setTerminationDate(Date value) {
        this.terminationDate = value;
    }

    /**
     * Gets the value of the currency property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * Sets the value of the currency property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCurrency(String value) {
        this.currency = value;
    }

    /**
     * Gets the value of the owner property.
     *
     * @return possible object is
     * {@link Owner }
     */
    public Owner getOwner() {
        return owner;
    }

    /**
     * Sets the value of the owner property.
     *
     * @param value allowed object is
     *              {@link Owner }
     */
    public void setOwner(Owner value) {
        this.owner = value;
    }

    /**
     * Gets the value of the address property.
     *
     * @return possible object is
     * {@link Address }
     */
    public Address getAddress() {
        return address;
    }

    /**
     * Sets the value of the address property.
     *
     * @param value allowed object is
     *              {@link Address }
     */
    public void setAddress(Address value) {
        this.address = value;
    }

}
