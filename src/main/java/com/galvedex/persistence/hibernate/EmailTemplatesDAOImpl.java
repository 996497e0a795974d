/*
 * Registers the emailTemplatesDAO bean, giving EmailTemplates entities the inherited generic
 * Hibernate operations and nothing more.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.EmailTemplates;
import com.galvedex.persistence.EmailTemplatesDAO;

import org.springframework.stereotype.Repository;

@Repository("emailTemplatesDAO")
public class EmailTemplatesDAOImpl extends GenericHibernateDAO<EmailTemplates> implements EmailTemplatesDAO {
}
