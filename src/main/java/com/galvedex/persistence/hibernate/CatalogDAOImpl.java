/*
 * Registers the catalogDAO bean, which gives catalogs only the inherited generic Hibernate
 * operations.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Catalog;
import com.galvedex.persistence.CatalogDAO;

import org.springframework.stereotype.Repository;

@Repository("catalogDAO")
public class CatalogDAOImpl extends GenericHibernateDAO<Catalog> implements CatalogDAO {
}
