package com.galvedex.event.listeners;

import com.galvedex.event.EventPayload;
import com.galvedex.event.PortalEvent;
import com.pelvaro.cpbm.subscriber.TopicSubscriber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Receives every published PortalEvent and hands it on to the topic subscribers and, when its
 * payload asks for one, to the mail. An event published inside a transaction waits in that
 * transaction's queue and goes out after the commit, or earlier at flush(); a rolled back
 * transaction drops its queue. An event published outside a transaction goes out at once.
 */
@Component("eventQueue")
public class EventQueueImpl implements EventQueue, ApplicationListener<PortalEvent> {

    private static final Logger logger = Logger.getLogger(EventQueueImpl.class);

    @Autowired
    private TopicSubscriberDispatcher topicSubscriberDispatcher;

    @Autowired
    private PortalEventMailer portalEventMailer;

    @Autowired
    private PlatformTransactionManager transactionManager;

    @Override
    public void onApplicationEvent(PortalEvent event) {
        // Queuing keeps the events of a transaction that later rolls back from ever going out.
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            getQueue(true).events.add(event);
        } else {
            // There is no transaction to wait for, so each hand-off gets a transaction of its own.
            send(event, true);
        }
    }

    /**
     * Sends the events queued in the current transaction now, inside that transaction.
     */
    @Override
    public void flush() {
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            // Passing false avoids registering an empty queue when nothing was published.
            TransactionQueue queue = getQueue(false);
            if (queue != null) {
                // Passing false makes the hand-offs join the current transaction, so a failure can
                // mark it rollback-only.
                queue.sendAll(false);
            }
        }
    }

    /** The queue registered with the current transaction, registered first when create is set. */
    private TransactionQueue getQueue(boolean create) {
        // At most one TransactionQueue exists per transaction. Reusing the first one found keeps
        // events in publication order.
        for (TransactionSynchronization synchronization : TransactionSynchronizationManager.getSynchronizations()) {
            if (synchronization instanceof TransactionQueue) {
                return (TransactionQueue) synchronization;
            }
        }
        if (!create) {
            return null;
        }
        TransactionQueue queue = new TransactionQueue();
        // Spring throws IllegalStateException here unless synchronization is active. Both callers
        // check for that first.
        TransactionSynchronizationManager.registerSynchronization(queue);
        return queue;
    }

    /**
     * Hands the event to each of its subscribers and then to the mail. Each hand-off runs in a
     * transaction of its own when newTransaction is set, else in the current one; a failing
     * hand-off is logged and does not stop the others, though in the current transaction a
     * failure inside a transactional service marks that transaction for rollback.
     */
    private void send(PortalEvent event, boolean newTransaction) {
        final EventPayload payload = event.getPayload();
        logger.debug("Sending portal event " + payload);
        // A failed lookup comes back as null and is treated as no subscribers; the mail is still
        // attempted.
        List<TopicSubscriber> subscribers = run(newTransaction, "finding the subscribers of " + payload,
                () -> topicSubscriberDispatcher.getSubscribers(payload));
        if (subscribers == null) {
            subscribers = Collections.emptyList();
        }
        // One hand-off per subscriber, so one failure does not stop the rest.
        for (final TopicSubscriber subscriber : subscribers) {
            run(newTransaction, "handing " + payload + " to " + subscriber, () -> {
                topicSubscriberDispatcher.deliver(subscriber, payload);
                return null;
            });
        }
        // The mail goes last, after every subscriber has had the event.
        if (portalEventMailer.asksForMail(payload)) {
            run(newTransaction, "mailing " + payload, () -> {
                portalEventMailer.mail(payload);
                return null;
            });
        }
    }

    /** Runs the work and returns its result; on failure logs it and returns null. */
    private <T> T run(boolean newTransaction, String what, final Callable<T> work) {
        try {
            // Inside a flush the work joins the caller's transaction. Any exception still ends in
            // the log, not at the caller.
            if (!newTransaction) {
                return work.call();
            }
            TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);
            // REQUIRES_NEW suspends any current transaction, so a failing hand-off rolls back only
            // its own work.
            transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
            // The callback cannot throw checked exceptions, so they are wrapped. Either kind makes
            // TransactionTemplate roll back the new transaction.
            return transactionTemplate.execute(status -> {
                try {
                    return work.call();
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (Exception e) {
            // Every failure ends here as a log line and null, including a rollback of the new
            // transaction.
            logger.error("Failed " + what, e);
            return null;
        }
    }

    /**
     * The events published in one transaction. After the commit the transaction's resources are
     * finished, so the events then go out in new transactions.
     */
    private class TransactionQueue extends TransactionSynchronizationAdapter {

        /**
         * Not synchronized, because the queue belongs to one transaction, which Spring binds to
         * one thread.
         */
        private final List<PortalEvent> events = new ArrayList<PortalEvent>();

        /** Sends in order until empty, so events this transaction publishes while sending go too. */
        private void sendAll(boolean newTransaction) {
            while (!events.isEmpty()) {
                // Taking the head off before sending keeps the order and never sends an event
                // twice.
                send(events.remove(0), newTransaction);
            }
        }

        @Override
        public void afterCommit() {
            sendAll(true);
        }

        @Override
        public void afterCompletion(int status) {
            // Runs after a rollback as well as a commit. After a rollback this drops the unsent
            // events.
            events.clear();
        }
    }
}
