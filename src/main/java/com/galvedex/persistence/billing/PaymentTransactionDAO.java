/*
 * Persistence contract for PaymentTransaction, using only the inherited generic operations.
 */
package com.galvedex.persistence.billing;

import com.galvedex.model.billing.PaymentTransaction;
import com.galvedex.persistence.GenericDAO;

public interface PaymentTransactionDAO extends GenericDAO<PaymentTransaction> {
}
