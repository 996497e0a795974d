/*
 * Spring repository bean "serviceResourceTypeDAO" that adds nothing to the operations it inherits
 * from GenericHibernateDAO for ServiceResourceType.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.ServiceResourceType;
import com.galvedex.persistence.ServiceResourceTypeDAO;

import org.springframework.stereotype.Repository;

@Repository("serviceResourceTypeDAO")
public class ServiceResourceTypeDAOImpl extends GenericHibernateDAO<ServiceResourceType> implements ServiceResourceTypeDAO {
}
