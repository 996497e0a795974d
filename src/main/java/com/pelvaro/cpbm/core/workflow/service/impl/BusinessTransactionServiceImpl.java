package com.pelvaro.cpbm.core.workflow.service.impl;

import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.model.Authority;
import com.galvedex.model.Subscription;
import com.galvedex.persistence.BusinessTransactionDAO;
import com.galvedex.persistence.SubscriptionDAO;
import com.galvedex.persistence.TaskDAO;
import com.galvedex.service.AuthorityService;
import com.galvedex.service.exceptions.ProvisionResourceFailedException;
import com.galvedex.service.exceptions.SubscriptionServiceException;
import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.CloudServiceActivationTransaction;
import com.pelvaro.cpbm.core.workflow.model.SubscriptionActivationTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;
import com.pelvaro.cpbm.core.workflow.service.BusinessTransactionService;
import com.pelvaro.cpbm.core.workflow.service.TaskService;
import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.DiscriminatorValue;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Runs each business transaction through the workflow that the transaction workflow map names for
 * its type (the discriminator value, e.g. tenantStateChange). A workflow without task elements
 * completes the transaction at once; otherwise one pending task is opened per task element and the
 * transaction stays RUNNING until its tasks end (see proceed).
 */
@Service("businessTransactionService")
public class BusinessTransactionServiceImpl implements BusinessTransactionService {

    private static Logger logger = Logger.getLogger(BusinessTransactionServiceImpl.class);

    /** The transaction waits for its tasks. */
    private static final String STATE_RUNNING = "RUNNING";

    /**
     * Besides RUNNING and COMPLETED, a transaction's state can hold a Task.State name such as
     * FAILURE or TERMINATED, which proceed writes.
     */
    private static final String STATE_COMPLETED = "COMPLETED";

    @Autowired
    private BusinessTransactionDAO businessTransactionDAO;

    @Autowired
    private SubscriptionDAO subscriptionDAO;

    @Autowired
    private TaskService taskService;

    @Autowired
    private TaskDAO taskDAO;

    @Autowired
    private AuthorityService authorityService;

    @Autowired
    private SubscriptionService subscriptionService;

    @Autowired
    private CustomizationResourceService customizationResourceService;

    /**
     * Used only to open the separate transaction for the activation that runs after commit.
     */
    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Stores the transaction with its workflow name, start date and state, then either completes
     * it or opens the workflow's tasks. Throws IllegalStateException when no workflow is defined
     * for the transaction's type.
     */
    @Override
    @Transactional
    public void trigger(BusinessTransaction businessTransaction) {
        // The annotation is read from the runtime class itself. A class without its own
        // @DiscriminatorValue gives null here and a NullPointerException.
        String type = businessTransaction.getClass().getAnnotation(DiscriminatorValue.class).value();
        // Both definition files are read and parsed on every call. A type missing from the map
        // gives a null name. getAttribute never yields null keys, so a null name matches no
        // workflow and ends in the exception below.
        String workflowName = readTransactionWorkflowMap().get(type);
        Element workflow = readWorkflows().get(workflowName);
        if (workflow == null) {
            throw new IllegalStateException("No workflow defined for business transaction type " + type);
        }
        logger.debug("Triggering workflow " + workflowName + " for business transaction type " + type);
        businessTransaction.setWorkflowId(workflowName);
        businessTransaction.setStartDate(new Date());
        // Saved as RUNNING before the tasks are opened, since each task refers to this
        // transaction.
        businessTransaction.setState(STATE_RUNNING);
        businessTransactionDAO.save(businessTransaction);

        // Matches task elements at any depth below the workflow, in document order.
        NodeList tasks = workflow.getElementsByTagName("task");
        if (tasks.getLength() == 0) {
            // Can throw when provisioning fails, which undoes the save above along with the
            // caller's transaction.
            complete(businessTransaction);
            return;
        }
        for (int i = 0; i < tasks.getLength(); i++) {
            Element task = (Element) tasks.item(i);
            // A task element without an actorRole attribute is looked up by an empty string.
            Authority actorRole = authorityService.findByAuthority(task.getAttribute("actorRole"));
            taskService.save(new Task(task.getAttribute("type"), businessTransaction, actorRole));
        }
        logger.debug("Opened " + tasks.getLength() + " task(s) for business transaction " + businessTransaction.getId());
    }

    /**
     * Terminates the subscription's activation transactions that have not ended, with their
     * pending tasks (TaskService.terminate ends the transaction too).
     */
    @Override
    @Transactional
    public void terminate(Subscription subscription) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("subscription", subscription);
        // Only subscription activation transactions are matched. An end date marks a transaction
        // as ended, whatever its state.
        List<BusinessTransaction> openTransactions = businessTransactionDAO.findByQuery(
                "from SubscriptionActivationTransaction t where t.subscription = :subscription and t.endDate is null",
                params, null);
        for (BusinessTransaction businessTransaction : openTransactions) {
            logger.debug("Terminating business transaction " + businessTransaction.getId() + " of subscription "
                    + subscription.getId());
            taskService.terminate(businessTransaction);
        }
    }

    /**
     * Does nothing unless the transaction is RUNNING and the task has ended. The task states are
     * read from the tasks in memory, so a task changed but not yet flushed counts with its new state.
     */
    @Override
    @Transactional
    public void proceed(BusinessTransaction businessTransaction, Task.State taskState) {
        // Once the transaction has left RUNNING, later task results are ignored, so a second
        // failing task does not end it again.
        if (businessTransaction == null || !STATE_RUNNING.equals(businessTransaction.getState())
                || taskState == Task.State.PENDING) {
            return;
        }
        if (taskState != Task.State.SUCCESS) {
            // The transaction's state becomes the task state's name, e.g. FAILURE, and complete()
            // is never called on this path.
            end(businessTransaction, taskState.name());
            return;
        }
        for (Task task : taskDAO.getTasks(businessTransaction, null)) {
            if (task.getState() == Task.State.PENDING) {
                return;
            }
        }
        logger.debug("All tasks of business transaction " + businessTransaction.getId() + " succeeded");
        complete(businessTransaction);
    }

    /**
     * The transaction as "businessTransaction", its tenant as "tenant", and the subscription or
     * service instance it concerns as "subscription" or "serviceInstance".
     */
    @Override
    public Map<String, Object> getModelAttributesForDetails(BusinessTransaction businessTransaction) {
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("businessTransaction", businessTransaction);
        // The transaction must not be null. This method never returns null, though the interface
        // allows it.
        attributes.put("tenant", businessTransaction.getTenant());
        // Other transaction types get only the transaction and tenant entries.
        if (businessTransaction instanceof SubscriptionActivationTransaction) {
            attributes.put("subscription", ((SubscriptionActivationTransaction) businessTransaction).getSubscription());
        } else if (businessTransaction instanceof CloudServiceActivationTransaction) {
            attributes.put("serviceInstance",
                    ((CloudServiceActivationTransaction) businessTransaction).getServiceInstance());
        }
        return attributes;
    }

    private void complete(BusinessTransaction businessTransaction) {
        // Subscription activations may provision first and schedule billing activation, so they
        // take their own path to complete and end.
        if (businessTransaction instanceof SubscriptionActivationTransaction) {
            completeSubscriptionActivation((SubscriptionActivationTransaction) businessTransaction);
            return;
        }
        // complete() runs before end records COMPLETED, so a failure in it leaves the state
        // RUNNING.
        businessTransaction.complete();
        end(businessTransaction, STATE_COMPLETED);
    }

    /**
     * Provisions the resource when the transaction asks for it (createSubscription leaves that to
     * the workflow), then completes. A provisioning failure throws SubscriptionServiceException, so
     * the caller's transaction rolls back. When the subscription changed state, its billing
     * activation runs after the caller's transaction commits, because the billing activation runs
     * in a transaction of its own and needs the subscription row committed.
     */
    private void completeSubscriptionActivation(SubscriptionActivationTransaction transaction) {
        Subscription subscription = transaction.getSubscription();
        if (transaction.isProvisioned()) {
            try {
                subscriptionService.provisionResource(subscription);
            } catch (ProvisionResourceFailedException e) {
                logger.error("Could not provision the resource of subscription " + subscription.getId(), e);
                // Only the cause's message is carried into the new exception. The full cause is in
                // the log above.
                throw new SubscriptionServiceException("Could not provision the resource of subscription "
                        + subscription.getId() + ": " + e.getMessage());
            }
        }
        // Taken before complete(), so that a state change made by complete() is detected below.
        Subscription.State stateBefore = subscription.getState();
        transaction.complete();
        end(transaction, STATE_COMPLETED);
        if (subscription.getState() != stateBefore) {
            // Only the id is passed. After commit the entity belongs to a finished session, so the
            // new transaction loads it again.
            handleActivationAfterCommit(subscription.getId());
        }
    }

    private void handleActivationAfterCommit(final Long subscriptionId) {
        // Needs active transaction synchronization, as under @Transactional; Spring throws
        // IllegalStateException otherwise. If the caller's transaction rolls back, afterCommit
        // never runs.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
            @Override
            public void afterCommit() {
                // The subscription is already committed: a failure here is logged, not handed to
                // the caller.
                try {
                    TransactionTemplate template = new TransactionTemplate(transactionManager);
                    // REQUIRES_NEW because in afterCommit the committed transaction is still bound
                    // to the thread. Work that joined it would never be committed.
                    template.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
                    template.execute(new TransactionCallbackWithoutResult() {
                        @Override
                        protected void doInTransactionWithoutResult(TransactionStatus status) {
                            subscriptionService.handleSubscriptionActivation(subscriptionDAO.find(subscriptionId));
                        }
                    });
                } catch (RuntimeException e) {
                    // Only RuntimeException is caught. An Error still reaches the committing
                    // thread.
                    logger.error("Activating subscription " + subscriptionId + " after its commit failed", e);
                }
            }
        });
    }

    private void end(BusinessTransaction businessTransaction, String state) {
        // Setting the end date also removes the transaction from what terminate(Subscription)
        // finds.
        businessTransaction.setState(state);
        businessTransaction.setEndDate(new Date());
        businessTransactionDAO.save(businessTransaction);
    }

    /** Workflow elements by name. */
    private Map<String, Element> readWorkflows() {
        // When several workflows share a name, the last one in the file wins. A workflow without a
        // name attribute is stored under an empty string.
        Map<String, Element> workflows = new HashMap<String, Element>();
        NodeList nodes = parse(customizationResourceService.getWorkflows()).getElementsByTagName("workflow");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element workflow = (Element) nodes.item(i);
            workflows.put(workflow.getAttribute("name"), workflow);
        }
        return workflows;
    }

    /** Workflow names by transaction type. */
    private Map<String, String> readTransactionWorkflowMap() {
        // For duplicate types, the last entry wins. A missing workflow attribute maps the type to
        // an empty string, which matches a workflow without a name.
        Map<String, String> map = new HashMap<String, String>();
        NodeList nodes = parse(customizationResourceService.getTransactionWorkflowMap()).getElementsByTagName(
                "transaction");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element transaction = (Element) nodes.item(i);
            map.put(transaction.getAttribute("type"), transaction.getAttribute("workflow"));
        }
        return map;
    }

    private static Document parse(InputStream inputStream) {
        // The stream is closed here whether parsing succeeds or not, so callers hand it over. A
        // null stream makes the parser throw IllegalArgumentException, which is not wrapped.
        try (InputStream in = inputStream) {
            // The default factory is not namespace aware, so tag names are matched as written,
            // prefix included.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // Checked parse failures become unchecked, so trigger's transaction rolls back.
            throw new IllegalStateException("Could not read the workflow definitions", e);
        }
    }
}
