/*
 * Hibernate DAO for account types. getAllAccountTypes gives the inherited findAll a default
 * SearchParams and sets no filter or paging here.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.AccountType;
import com.galvedex.persistence.AccountTypeDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository("accountTypeDAO")
public class AccountTypeDAOImpl extends GenericHibernateDAO<AccountType> implements AccountTypeDAO {

    @Override
    public List<AccountType> getAllAccountTypes() {
        return findAll(new SearchParams());
    }
}
