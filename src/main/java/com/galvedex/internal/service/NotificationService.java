package com.galvedex.internal.service;

import java.util.List;

import com.galvedex.model.AccountHolder;
import com.galvedex.model.SpendAlertSubscription;

/**
 * Gives the spend alert subscriptions of an account holder.
 */
public interface NotificationService {

    /**
     * Takes any AccountHolder, the same supertype EventService accepts.
     */
    List<SpendAlertSubscription> getSubscriptionsOnAccountHolder(AccountHolder accountHolder);
}
