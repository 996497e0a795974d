package com.galvedex.model;

/**
 * An owner of events and spend limits: a Tenant (type 1) or a User (type 4).
 */
public interface AccountHolder extends EntityBase {

    /** Type code of a Tenant account holder, also the meta value of Event.accountHolder. */
    int TENANT_TYPE = 1;

    /** Type code of a User account holder, also the meta value of Event.accountHolder. */
    int USER_TYPE = 4;

    /**
     * Returns TENANT_TYPE or USER_TYPE. Because the value is stored as the meta value of
     * Event.accountHolder, changing it breaks existing rows.
     */
    int getAccountHolderType();
}
