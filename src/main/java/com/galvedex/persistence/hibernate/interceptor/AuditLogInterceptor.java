/*
 * Turns inserts, deletes and dirty flushes of Auditable entities into AuditLog records and buffers
 * them per thread. After each flush, it publishes them through the Spring application context as
 * one AuditLogEvent. onSave and onDelete record a snapshot of the entity's persistent fields,
 * while onFlushDirty records only the fields whose value changed. postFlush publishes the buffer
 * and then discards it. Each callback returns false, telling Hibernate the entity state was not
 * modified.
 */
package com.galvedex.persistence.hibernate.interceptor;

import com.galvedex.model.AuditLog;
import com.galvedex.model.AuditLogEvent;
import com.galvedex.model.Auditable;
import com.galvedex.model.EntityBase;
import com.galvedex.model.UserHandle;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.hibernate.EmptyInterceptor;
import org.hibernate.type.Type;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class AuditLogInterceptor extends EmptyInterceptor {
    private static final long serialVersionUID = 1L;
    /**
     * Injected by Spring; postFlush uses it whenever logs are pending, so the interceptor has to
     * be a Spring-managed bean.
     */
    @Autowired
    private ApplicationContext applicationContext;
    
    /**
     * A thread-local buffer keeps logs from flushes on different threads apart, and initialValue
     * gives each thread a new empty set on its first get.
     */
    private ThreadLocal<Set<AuditLog>> auditLogs = new ThreadLocal<Set<AuditLog>>() {

        @Override
        protected Set<AuditLog> initialValue() {
            return new HashSet<AuditLog>();
        }
    };

    /**
     * Stored on the log through name(), so the action column holds strings such as "Create" or
     * "Update".
     */
    public enum Action {
        Create, Update, Delete, Login
    }

    @Override
    public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        // Only entities whose target is non-null are logged on save.
        if (entity instanceof Auditable && entity != null && ((Auditable) entity).getTarget() != null) {
            StringBuilder objectState = getObjectStr(entity, state, propertyNames);
            AuditLog log = new AuditLog();
            log.setAuditable(((Auditable) entity).getTarget());
            log.setCurrentState(objectState.toString());
            log.setAction(Action.Create.name());
            // A UserHandle without an id is never buffered.
            if (entity instanceof UserHandle && ((EntityBase) entity).getId() == null) { 
                return false;
            } else {
                if (log.getAuditable() != null) {
                    auditLogs.get().add(log);
                }
            }
        }
        return false;
    }

    /**
     * Walks the fields declared on the entity's own class and, for each one that is also a
     * Hibernate property, appends "[ name : value ]". A null value leaves the value empty. For
     * example, property status with value ACTIVE gives "[ status : ACTIVE ]". Inherited fields are
     * not returned by getDeclaredFields and so never appear.
     */
    private StringBuilder getObjectStr(Object entity, Object[] state, String[] propertyNames) {
        StringBuilder objectState = new StringBuilder();
        for (Field f : entity.getClass().getDeclaredFields()) {
            String fieldName = f.getName();
            for (int i = 0; i < propertyNames.length; i++) {
                if (propertyNames[i].equals(fieldName)) {
                    objectState.append("[ " + fieldName + " : ");
                    if (state[i] != null) {
                        objectState.append(state[i]);
                    }
                    objectState.append(" ]");
                }
            }
        }
        return objectState;
    }

    @Override
    public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        // Unlike onSave, the log is built before the target is checked; it is buffered only if the
        // target is non-null.
        if (entity instanceof Auditable) {
            StringBuilder objectState = getObjectStr(entity, state, propertyNames);
            AuditLog log = new AuditLog();
            log.setAuditable(((Auditable) entity).getTarget());
            log.setCurrentState(objectState.toString());
            log.setAction(Action.Delete.name());
           
            if (log.getAuditable() != null) {
                if((entity instanceof UserHandle && ((EntityBase) entity).getId() == null)) {
                    return;
                } else {
                    auditLogs.get().add(log);
                }
            }
        }
    }

    @Override
    public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) {
        if( entity instanceof Auditable ) {
            StringBuilder changedFields = new StringBuilder();
            for (Field f : entity.getClass().getDeclaredFields()) {
                String fieldName = f.getName();
                for (int i = 0; i < propertyNames.length; i++) {
                    if (propertyNames[i].equals(fieldName)) {
                        // When Hibernate supplies no previous state, every previous value is
                        // treated as null, so every non-null current value counts as changed.
                        Object previousValue = previousState == null ? null : previousState[i];
                        if (isChanged(currentState[i],previousValue)) {
                            // For example, previous "A" and current "B" on field name append
                            // "[name{Previous Value=A, New Value=B}]".
                            changedFields.append("[" + fieldName + "{Previous Value=");
                            changedFields.append(previousValue);
                            changedFields.append(", New Value=");
                            changedFields.append(currentState[i]);
                            changedFields.append("}]");
                        }
                    }
                }
            }
            AuditLog log = new AuditLog();
            log.setAuditable(((Auditable) entity).getTarget());
            log.setCurrentState(changedFields.toString());
            log.setAction(Action.Update.name());
            if (log.getAuditable() != null) {
                if((entity instanceof UserHandle && ((EntityBase) entity).getId() == null)) {
                    return false;
                } else {
                    // An update with no changed fields produces no log.
                    if (changedFields.toString().length() > 0) {
                        auditLogs.get().add(log);
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void postFlush(Iterator iterator) {
        // The current thread's set is handed to the event as is. remove() then drops only the
        // thread's reference, so the listener still sees the entries and the next flush starts
        // with a fresh set.
        if (auditLogs.get().size() > 0) {
            AuditLogEvent helper = new AuditLogEvent(this, auditLogs.get());
            applicationContext.publishEvent(helper);
        }
        auditLogs.remove();
    }
    
    /**
     * Reports a change when exactly one side is null or when a non-null previous value does not
     * equal the current one. Two nulls count as unchanged.
     */
    private boolean isChanged(Object currentState, Object previousState) {
        if ((previousState == null && currentState != null) 
                || (previousState != null && currentState == null) 
                || (previousState != null && !previousState.equals(currentState))) {
            return true;
        }
        return false;
    }
}
