/*
 * Spring repository bean "tenantDAO" offering only the GenericHibernateDAO operations for Tenant.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Tenant;
import com.galvedex.persistence.TenantDAO;

import org.springframework.stereotype.Repository;

@Repository("tenantDAO")
public class TenantDAOImpl extends GenericHibernateDAO<Tenant> implements TenantDAO {
}
