/*
 * Registers the depositRecordDAO bean, giving DepositRecord entities the inherited generic
 * Hibernate operations and nothing more.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.DepositRecord;
import com.galvedex.persistence.DepositRecordDAO;

import org.springframework.stereotype.Repository;

@Repository("depositRecordDAO")
public class DepositRecordDAOImpl extends GenericHibernateDAO<DepositRecord> implements DepositRecordDAO {
}
