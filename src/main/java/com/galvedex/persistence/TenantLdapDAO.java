package com.galvedex.persistence;

import com.galvedex.model.Tenant;

/**
 * DAO interface definition for the directory server entry of a {@link Tenant}, kept under the entry
 * of its source channel.
 */
public interface TenantLdapDAO {
    /**
     * Not a GenericDAO: it writes directory entries, not database rows.
     */
    void create(Tenant tenant);
    void update(Tenant tenant);
    /**
     * Removes the tenant entry together with the entries under it.
     */
    void delete(Tenant tenant);
}
