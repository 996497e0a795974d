/*
 * Spring repository bean "spendAlertSubscriptionDAO" that adds nothing to what it inherits from
 * GenericHibernateDAO for SpendAlertSubscription entities.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.SpendAlertSubscription;
import com.galvedex.persistence.SpendAlertSubscriptionDAO;

import org.springframework.stereotype.Repository;

@Repository("spendAlertSubscriptionDAO")
public class SpendAlertSubscriptionDAOImpl extends GenericHibernateDAO<SpendAlertSubscription> implements
        SpendAlertSubscriptionDAO {
}
