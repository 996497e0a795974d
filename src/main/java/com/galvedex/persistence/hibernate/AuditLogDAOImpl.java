/*
 * Hibernate DAO that lists the audit log entries of one auditable object. The one-argument
 * overload delegates with a default SearchParams. The other sets the object as the auditable
 * condition for the inherited criteria search, so callers choose paging and order through the
 * params they pass.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.AuditLog;
import com.galvedex.model.Auditable;
import com.galvedex.persistence.AuditLogDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("auditLogDAO")
public class AuditLogDAOImpl extends GenericHibernateDAO<AuditLog> implements AuditLogDAO {

    @Override
    public List<AuditLog> findByTypeId(Auditable auditable) {
        return findByTypeId(auditable, new SearchParams());
    }

    @Override
    public List<AuditLog> findByTypeId(Auditable auditable, SearchParams params) {
        Map<String, Object> conditions = getConditionsTemplate();
        // auditable is an "any" mapping, so equality compares both the type and the id column.
        conditions.put("auditable", auditable);
        return findByCriteria(params, conditions);
    }
}
