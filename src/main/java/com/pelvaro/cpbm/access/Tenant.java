package com.pelvaro.cpbm.access;

/**
 * A tenant as served by CustomProxy: the entity's own properties and its custom fields.
 */
public interface Tenant {

    /**
     * The underlying tenant entity behind this view.
     */
    public com.galvedex.model.Tenant getObject();

}
