package com.galvedex.model;

import java.io.Serializable;

/**
 * Common contract of every persistent entity: a database generated numeric id.
 */
public interface EntityBase extends Serializable {

    /**
     * Generated by the database, so null until the entity has been inserted.
     */
    Long getId();
}
