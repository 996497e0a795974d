/*
 * Spring repository bean "tenantChangeDAO" offering only the operations inherited from
 * GenericHibernateDAO for TenantChange.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.TenantChange;
import com.galvedex.persistence.TenantChangeDAO;

import org.springframework.stereotype.Repository;

@Repository("tenantChangeDAO")
public class TenantChangeDAOImpl extends GenericHibernateDAO<TenantChange> implements TenantChangeDAO {
}
