/*
 * Receives the AuditLogEvent published after a flush and saves each log it carries. A log without
 * a user gets the current actor. If obtaining the actor throws BeanCreationException, the portal
 * system user is used instead. Logs without an auditable target are not saved.
 */
package com.galvedex.persistence.hibernate.interceptor;

import com.galvedex.internal.service.ActorService;
import com.galvedex.model.AuditLog;
import com.galvedex.model.AuditLogEvent;
import com.galvedex.persistence.AuditLogDAO;
import com.galvedex.service.UserService;

import java.util.Date;
import java.util.Set;

import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;

public class AuditLogInterceptorListener implements ApplicationListener<AuditLogEvent> {

    @Autowired
    private AuditLogDAO auditLogDAO;
    @Autowired
    private ActorService actorService;
    @Autowired
    private UserService userService;

    @Override
    public void onApplicationEvent(AuditLogEvent event) {
        if (event instanceof AuditLogEvent) {
            if (event.getAuditLog().size() > 0) {
                this.save(event.getAuditLog());
            }
        }
    }

    private void save(Set<AuditLog> auditLogs) {
        for (AuditLog auditlog : auditLogs) {

            if (auditlog.getUser() == null) {
                try {
                    // Only BeanCreationException triggers the system-user fallback; any other
                    // exception from getActor propagates and stops the loop.
                    auditlog.setUser(actorService.getActor());
                } catch (BeanCreationException ex) {
                    auditlog.setUser(userService.getSystemUser(UserService.Handle.PORTAL));
                }
            }

            if (auditlog.getAuditable() != null) {
                // The creation date is set when the log is saved, not when the change was
                // intercepted.
                auditlog.setCreationDate(new Date());
                auditLogDAO.save(auditlog);
            }
        }
    }

}
