package com.pelvaro.cpbm.access;

/**
 * A user as served by CustomProxy: the entity's own properties and its custom fields.
 */
public interface User {

    /**
     * The underlying user entity; the username is available directly as well.
     */
    public com.galvedex.model.User getObject();

    public String getUsername();

}
