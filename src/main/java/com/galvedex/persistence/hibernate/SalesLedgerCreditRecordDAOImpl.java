/*
 * Registers the salesLedgerCreditRecordDAO bean, giving SalesLedgerCreditRecord entities the
 * inherited generic Hibernate operations and nothing more.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.billing.SalesLedgerCreditRecord;
import com.galvedex.persistence.billing.SalesLedgerCreditRecordDAO;

import org.springframework.stereotype.Repository;

@Repository("salesLedgerCreditRecordDAO")
public class SalesLedgerCreditRecordDAOImpl extends GenericHibernateDAO<SalesLedgerCreditRecord> implements SalesLedgerCreditRecordDAO {
}
