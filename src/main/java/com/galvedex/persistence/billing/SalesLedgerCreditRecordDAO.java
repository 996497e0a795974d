/*
 * Persistence contract for SalesLedgerCreditRecord, adding nothing to the inherited generic
 * operations.
 */
package com.galvedex.persistence.billing;

import com.galvedex.model.billing.SalesLedgerCreditRecord;
import com.galvedex.persistence.GenericDAO;

public interface SalesLedgerCreditRecordDAO extends GenericDAO<SalesLedgerCreditRecord> {
}
