/*
 * Turns a platform user into the Owner element. The plain profile values are read once in the
 * constructor, and the user's custom field map becomes a list of name and value pairs written as
 * repeated CustomField elements.
 */
package com.pelvaro.cpbm.billing.export.transform.model;

import com.galvedex.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.collections.MapUtils;

/**
 * Export form of a tenant's owner, with the owner's custom fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Owner {

    @XmlElement(name = "Uuid", required = true)
    private String uuid;
    @XmlElement(name = "Username", required = true)
    private String username;
    @XmlElement(name = "FirstName")
    private String firstName;
    @XmlElement(name = "LastName")
    private String lastName;
    @XmlElement(name = "Email")
    private String email;
    @XmlElement(name = "Phone")
    private String phone;
    /**
     * Final and created up front, so it is never null, even after JAXB reads an Owner back.
     */
    @XmlElement(name = "CustomField")
    private final List<CustomFieldInfo> customFieldInfos = new ArrayList<CustomFieldInfo>();

    // JAXB needs this no-argument constructor.
    public Owner() {

    }

    // Throws NullPointerException if user is null.
    public Owner(User user) {
        this.uuid = user.getUuid();
        this.username = user.getUsername();
        this.firstName = user.getFirstName();
        this.lastName = user.getLastName();
        this.email = user.getEmail();
        this.phone = user.getPhone();
        // A null or empty map gives no CustomField elements at all; entries follow the map's own
        // iteration order, so the element order is stable only if that map keeps one.
        if (MapUtils.isNotEmpty(user.getCustomFieldMap())) {
            for (Map.Entry<String, String> entry : user.getCustomFieldMap().entrySet()) {
                customFieldInfos.add(new CustomFieldInfo(entry.getKey(), entry.getValue()));
            }
        }
    }

}
