package com.galvedex.model;

/**
 * An entity whose inserts, updates and deletes are written to the audit log by
 * AuditLogInterceptor. The target is the entity the audit entries are recorded against.
 */
public interface Auditable extends EntityBase {

    /**
     * An implementation returning this records entries against the changed entity itself.
     */
    Auditable getTarget();
}
