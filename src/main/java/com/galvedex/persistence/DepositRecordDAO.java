/*
 * Data access for deposit records; it adds no methods to GenericDAO.
 */
package com.galvedex.persistence;

import com.galvedex.model.DepositRecord;

public interface DepositRecordDAO extends GenericDAO<DepositRecord> {
}
