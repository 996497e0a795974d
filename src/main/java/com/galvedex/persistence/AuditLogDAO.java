package com.galvedex.persistence;

import com.galvedex.model.AuditLog;
import com.galvedex.model.Auditable;
import com.galvedex.portal.config.SearchParams;

import java.util.List;

/**
 * DAO interface definition for {@link AuditLog}.
 */
public interface AuditLogDAO extends GenericDAO<AuditLog> {

    /**
     * The entries recorded against the auditable (its type and id), oldest first.
     */
    List<AuditLog> findByTypeId(Auditable auditable);

    /**
     * Like the one-argument form, with the search parameters applied to the results.
     */
    List<AuditLog> findByTypeId(Auditable auditable, SearchParams params);
}
