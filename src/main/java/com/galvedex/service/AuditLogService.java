package com.galvedex.service;

import com.galvedex.model.AuditLog;
import com.galvedex.model.Auditable;

import java.util.List;

/**
 * Reads the audit trail of audited entities and of user logins.
 */
public interface AuditLogService {

    List<AuditLog> getAuditLogsByTypeId(Auditable auditable);

    /**
     * Paged form of the lookup above.
     */
    List<AuditLog> getAuditLogsByTypeId(Auditable auditable, Integer page, Integer perPage);

    List<AuditLog> getLatestLoginAuditLog(Long userId);

    int getLoginCount(Long userId);
}
