package com.galvedex.model;

import java.util.Map;

/**
 * An entity that carries custom fields (Tenant, User, Subscription), exposed as a map of field
 * name to value that CustomProxy fills before building a proxy.
 */
public interface Customizable extends EntityBase {

    /**
     * Keys are the field names stored in CustomField.name.
     */
    Map<String, String> getCustomFieldMap();

    void setCustomFieldMap(Map<String, String> customFieldMap);
}
