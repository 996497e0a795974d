/*
 * Persistence contract for TrialAccount, using only the inherited generic operations.
 */
package com.galvedex.persistence;

import com.galvedex.model.TrialAccount;

public interface TrialAccountDAO extends GenericDAO<TrialAccount> {
}
