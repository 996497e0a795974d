package com.galvedex.persistence;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;

/**
 * DAO interface definition for the workflow business transactions (all kinds share one table).
 */
public interface BusinessTransactionDAO extends GenericDAO<BusinessTransaction> {
}
