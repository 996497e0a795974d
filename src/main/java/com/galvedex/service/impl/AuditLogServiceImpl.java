/*
 * Reads audit log entries through the DAO in read-only transactions: it lists the entries for an
 * auditable object, optionally paged, and looks up a user's login entries either to count them or
 * to fetch the most recent ones. Paging turns a 1-based page number into a start offset built from
 * the params' max results. Login queries filter on the name of the Login action and bind the user
 * id as a named parameter.
 */
package com.galvedex.service.impl;

import com.galvedex.model.AuditLog;
import com.galvedex.model.Auditable;
import com.galvedex.persistence.AuditLogDAO;
import com.galvedex.persistence.hibernate.interceptor.AuditLogInterceptor;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.AuditLogService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("auditLogService")
public class AuditLogServiceImpl implements AuditLogService {
    
    @Autowired
    private AuditLogDAO auditLogDAO;

    @Override
    @Transactional(readOnly = true)
    public List<AuditLog> getAuditLogsByTypeId(Auditable auditable) {
        return auditLogDAO.findByTypeId(auditable);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AuditLog> getAuditLogsByTypeId(Auditable auditable, Integer page, Integer perPage) {
        // When perPage is null, the offset below is computed from whatever max results a fresh
        // SearchParams already holds.
        SearchParams params = new SearchParams();
        if (perPage != null) {
            params.setMaxResults(perPage);
        }
        // Pages are 1-based, so page 3 with perPage 20 gives start (3 - 1) * 20 = 40. A null, zero
        // or negative page leaves the start unset, which returns rows from the beginning.
        if (page != null && page > 0) {
            params.setStart((page - 1) * params.getMaxResults());
        }
        return auditLogDAO.findByTypeId(auditable, params);
    }

    @Transactional(readOnly = true)
    public int getLoginCount(Long userId) {
        String query = null;
        Map<String, Object> parameters = new HashMap<String, Object>();
        // The action is matched against the Login enum constant's name written into the query
        // text, while the user id goes in as the named parameter uId.
        query = "from AuditLog a where a.user.id=:uId and a.action='"+AuditLogInterceptor.Action.Login.name()+"'";
        parameters.put("uId", userId);
        List<AuditLog> logs = auditLogDAO.findByQuery(query, parameters, null);
        // The count comes from loading every matching row and taking the list size, and a null
        // result counts as zero.
        return logs != null ? logs.size() : 0;

    }

    @Override
    @Transactional(readOnly = true)
    public List<AuditLog> getLatestLoginAuditLog(Long userId) {
        // The subquery finds the latest login time for the user. The outer query keeps this user's
        // login records at that creationDate, so the list can hold several entries if several
        // logins share that timestamp.
        String query = "from AuditLog l where l.user.id=:uId and l.action='"+AuditLogInterceptor.Action.Login.name()+"' and l.creationDate =(select max(a.creationDate) from AuditLog a where a.user.id=:uId and a.action='"+AuditLogInterceptor.Action.Login.name()+"')";
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("uId", userId);
        List<AuditLog> log = auditLogDAO.findByQuery(query, parameters, null);
        return log;
    }

}
