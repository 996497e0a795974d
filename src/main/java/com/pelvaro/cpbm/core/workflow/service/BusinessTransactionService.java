package com.pelvaro.cpbm.core.workflow.service;

import java.util.Map;

import com.galvedex.model.Subscription;
import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;

/**
 * Starts and ends the workflow business transactions.
 */
public interface BusinessTransactionService {

    /**
     * Runs the workflow mapped to the transaction's type. The transaction is stored RUNNING, or
     * ends COMPLETED at once when its workflow has no tasks.
     */
    void trigger(BusinessTransaction businessTransaction);

    /**
     * Ends the business transactions open on the subscription.
     */
    void terminate(Subscription subscription);

    /**
     * Carries a running transaction on after one of its tasks ended in the given state: SUCCESS
     * completes it once no task is pending; any other state ends it in that state, unapplied.
     */
    void proceed(BusinessTransaction businessTransaction, Task.State taskState);

    /**
     * Model entries for rendering the details of a task of the transaction; may be null.
     */
    Map<String, Object> getModelAttributesForDetails(BusinessTransaction businessTransaction);
}
