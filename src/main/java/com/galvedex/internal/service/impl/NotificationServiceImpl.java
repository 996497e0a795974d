/*
 * Looks up spend alert subscriptions through the DAO's criteria query, matching on the exact
 * account holder inside a read-only transaction; the service keeps no state beyond the injected
 * DAO.
 */
package com.galvedex.internal.service.impl;

import com.galvedex.internal.service.NotificationService;
import com.galvedex.model.AccountHolder;
import com.galvedex.model.SpendAlertSubscription;
import com.galvedex.persistence.SpendAlertSubscriptionDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("notificationService")
public class NotificationServiceImpl implements NotificationService {

    @Autowired
    private SpendAlertSubscriptionDAO spendAlertSubscriptionDAO;

    /**
     * The account holder's own subscriptions only: a tenant's do not include those of its users.
     */
    @Override
    @Transactional(readOnly = true)
    public List<SpendAlertSubscription> getSubscriptionsOnAccountHolder(AccountHolder accountHolder) {
        // A fresh condition map is built per call, and its one key is the entity property name
        // accountHolder, so renaming that property on SpendAlertSubscription breaks this lookup.
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("accountHolder", accountHolder);
        return spendAlertSubscriptionDAO.findByCriteria(null, conditions);
    }
}
