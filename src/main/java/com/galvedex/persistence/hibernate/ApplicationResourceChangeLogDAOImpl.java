/*
 * Registers the applicationResourceChangeLogDAO bean, which gives change log entries only the
 * generic Hibernate operations it inherits.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.ApplicationResourceChangeLog;
import com.galvedex.persistence.ApplicationResourceChangeLogDAO;

import org.springframework.stereotype.Repository;

@Repository("applicationResourceChangeLogDAO")
public class ApplicationResourceChangeLogDAOImpl extends GenericHibernateDAO<ApplicationResourceChangeLog> implements
        ApplicationResourceChangeLogDAO {

}
