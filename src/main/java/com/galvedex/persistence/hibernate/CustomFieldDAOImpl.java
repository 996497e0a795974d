/*
 * Registers the customFieldDAO bean, giving CustomField entities only the inherited generic
 * Hibernate operations.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.CustomField;
import com.galvedex.persistence.CustomFieldDAO;

import org.springframework.stereotype.Repository;

@Repository("customFieldDAO")
public class CustomFieldDAOImpl extends GenericHibernateDAO<CustomField> implements CustomFieldDAO {
}
