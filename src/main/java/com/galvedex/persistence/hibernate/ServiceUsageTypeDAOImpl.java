/*
 * Spring repository bean "serviceUsageTypeDAO" that adds nothing to the operations it inherits
 * from GenericHibernateDAO for ServiceUsageType.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.ServiceUsageType;
import com.galvedex.persistence.ServiceUsageTypeDAO;

import org.springframework.stereotype.Repository;

@Repository("serviceUsageTypeDAO")
public class ServiceUsageTypeDAOImpl extends GenericHibernateDAO<ServiceUsageType> implements ServiceUsageTypeDAO {
}
