package com.pelvaro.cpbm.core.workflow.service;

import java.util.Map;

import com.galvedex.model.Subscription;
import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;

/**
 * Starts and ends the workflow business transactions.
 */
public interface BusinessTransactionService {

    void trigger(BusinessTransaction businessTransaction);

    /**
     * Ends the business transactions open on the subscription.
     */
    void terminate(Subscription subscription);

    /**
     * Model entries for rendering the details of a task of the transaction; may be null.
     */
    Map<String, Object> getModelAttributesForDetails(BusinessTransaction businessTransaction);
}
