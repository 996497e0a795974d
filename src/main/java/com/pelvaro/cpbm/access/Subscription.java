package com.pelvaro.cpbm.access;

import com.galvedex.model.CustomField;

import java.util.Map;

/**
 * A subscription as served by CustomProxy: the entity's own properties and its custom fields.
 */
public interface Subscription {

    /**
     * The underlying entity, with its custom fields in a separate map.
     */
    public com.galvedex.model.Subscription getObject();

    public Map<String, CustomField> getCustomFieldInfo();

}
