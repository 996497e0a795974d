/*
 * Reads account types, with one lookup that returns all of them.
 */
package com.galvedex.persistence;

import com.galvedex.model.AccountType;

import java.util.List;

public interface AccountTypeDAO extends GenericDAO<AccountType> {

    List<AccountType> getAllAccountTypes();
}
