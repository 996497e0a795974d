/*
 * Registers the entitlementDAO bean, giving Entitlement entities only the inherited generic
 * Hibernate operations.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Entitlement;
import com.galvedex.persistence.EntitlementDAO;

import org.springframework.stereotype.Repository;

@Repository("entitlementDAO")
public class EntitlementDAOImpl extends GenericHibernateDAO<Entitlement> implements EntitlementDAO {
}
