/*
 * Registers the serviceConfigurationMetaDataDAO bean, giving ServiceConfigurationMetadata entities
 * the inherited generic Hibernate operations and nothing more.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.ServiceConfigurationMetadata;
import com.galvedex.persistence.ServiceConfigurationMetaDataDAO;

import org.springframework.stereotype.Repository;

@Repository("serviceConfigurationMetaDataDAO")
public class ServiceConfigurationMetaDataDAOImpl extends GenericHibernateDAO<ServiceConfigurationMetadata> implements ServiceConfigurationMetaDataDAO {
}
