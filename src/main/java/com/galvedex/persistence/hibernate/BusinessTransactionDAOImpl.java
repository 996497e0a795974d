/*
 * Registers the businessTransactionDAO bean, which gives workflow business transactions only the
 * inherited generic Hibernate operations.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.persistence.BusinessTransactionDAO;
import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;

import org.springframework.stereotype.Repository;

@Repository("businessTransactionDAO")
public class BusinessTransactionDAOImpl extends GenericHibernateDAO<BusinessTransaction> implements
        BusinessTransactionDAO {
}
