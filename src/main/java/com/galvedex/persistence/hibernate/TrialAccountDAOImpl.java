/*
 * Spring repository bean "trialAccountDAO" offering only the operations inherited from
 * GenericHibernateDAO for TrialAccount.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.TrialAccount;
import com.galvedex.persistence.TrialAccountDAO;

import org.springframework.stereotype.Repository;

@Repository("trialAccountDAO")
public class TrialAccountDAOImpl extends GenericHibernateDAO<TrialAccount> implements TrialAccountDAO {
}
