/*
 * Registers the serviceConfigurationDAO bean, giving ServiceConfiguration entities the inherited
 * generic Hibernate operations and nothing more.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.ServiceConfiguration;
import com.galvedex.persistence.ServiceConfigurationDAO;

import org.springframework.stereotype.Repository;

@Repository("serviceConfigurationDAO")
public class ServiceConfigurationDAOImpl extends GenericHibernateDAO<ServiceConfiguration> implements ServiceConfigurationDAO {
}
