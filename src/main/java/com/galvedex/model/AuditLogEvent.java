/*
 * Wraps a set of audit entries in a Spring application event, keeping the very set reference it
 * was given and returning that same set.
 */
package com.galvedex.model;

import java.util.Set;

import org.springframework.context.ApplicationEvent;

/**
 * Carries the audit entries gathered during one flush to AuditLogInterceptorListener.
 */
public class AuditLogEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    private final Set<AuditLog> auditLog;

    public AuditLogEvent(Object source, Set<AuditLog> auditLog) {
        super(source);
        this.auditLog = auditLog;
    }

    public Set<AuditLog> getAuditLog() {
        return auditLog;
    }
}
