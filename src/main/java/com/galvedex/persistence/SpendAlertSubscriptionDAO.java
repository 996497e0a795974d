package com.galvedex.persistence;

import com.galvedex.model.SpendAlertSubscription;

/**
 * The spend alert subscriptions of tenants and users.
 */
public interface SpendAlertSubscriptionDAO extends GenericDAO<SpendAlertSubscription> {
}
