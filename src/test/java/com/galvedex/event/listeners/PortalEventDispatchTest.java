/*
 * Runs each test in the full Spring context with a subscriber that records UserDeletion payloads
 * in received. The subscriber is installed before each test and removed after it.
 * publishInTransaction checks, inside the transaction callback, that nothing has reached the
 * subscriber yet. That check lets the dispatch tests tell apart delivery at commit, nothing at
 * rollback, and immediate delivery without a transaction. The mail tests start a local GreenMail
 * SMTP server and read back what it received.
 */
package com.galvedex.event.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvedex.event.EventPayload;
import com.galvedex.event.PortalEvent;
import com.galvedex.event.UserDeletion;
import com.galvedex.event.VerifyEmailRequest;
import com.galvedex.portal.Main;
import com.galvedex.service.ReportService;
import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.pelvaro.cpbm.subscriber.AbstractTopicSubscriber;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Every published PortalEvent is handed to the customization bundle's subscriber and, when its
 * payload asks for one, mailed: after the commit of the publishing transaction, never after a
 * rollback, at once outside a transaction.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
public class PortalEventDispatchTest {

    @Autowired
    private ApplicationContext context;

    @Autowired
    private PlatformTransactionManager transactionManager;

    @Autowired
    private CustomizationResourceService customizationResourceService;

    /**
     * A fresh list for every test, since JUnit 4 builds a new test instance for each test method;
     * the anonymous subscriber writes into this instance's list.
     */
    private final List<EventPayload> received = new ArrayList<EventPayload>();

    @Before
    public void installSubscriber() throws Exception {
        Main.initialize(context);
        // Replaces whatever subscriber the customization service holds, so only this one records
        // payloads; removeSubscriber clears it after each test.
        customizationResourceService.setTopicSubscriberService(new AbstractTopicSubscriber() {
            @Override
            public void receive(UserDeletion event) {
                received.add(event);
            }
        });
    }

    @After
    public void removeSubscriber() {
        customizationResourceService.setTopicSubscriberService(null);
    }

    /** Publishes the payload in a transaction that commits, or rolls back when rollback is set. */
    private void publishInTransaction(final EventPayload payload, final boolean rollback) {
        new TransactionTemplate(transactionManager).execute(status -> {
            context.publishEvent(new PortalEvent(this, null, payload));
            // Runs inside the transaction, right after publishing. An empty list here shows that
            // delivery waits for the commit or, on rollback, never comes.
            assertTrue("handed on before the commit", received.isEmpty());
            if (rollback) {
                // Marks the transaction for rollback only, so the template rolls back instead of
                // committing when the callback returns.
                status.setRollbackOnly();
            }
            return null;
        });
    }

    @Test
    public void anEventPublishedInATransactionReachesTheSubscriberAfterTheCommit() {
        UserDeletion payload = new UserDeletion("dispatch-commit");
        publishInTransaction(payload, false);
        // The same payload instance arrives exactly once, after execute has returned with the
        // commit done.
        assertEquals(Collections.singletonList(payload), received);
    }

    @Test
    public void aRolledBackTransactionDropsItsEvents() {
        publishInTransaction(new UserDeletion("dispatch-rollback"), true);
        // Nothing arrives at any point, not even after execute returns.
        assertTrue(received.isEmpty());
    }

    @Test
    public void anEventPublishedOutsideATransactionReachesTheSubscriberAtOnce() {
        UserDeletion payload = new UserDeletion("dispatch-direct");
        // No transaction is open here, so the payload is expected to be delivered before
        // publishEvent returns.
        context.publishEvent(new PortalEvent(this, null, payload));
        assertEquals(Collections.singletonList(payload), received);
    }

    @Test
    public void aVerificationRequestIsMailedWithItsTemplate() throws Exception {
        // Listens on the loopback address, on the port from the mail.port system property with
        // 3025 as the default. Stopping the server in finally frees the port even when an
        // assertion fails.
        GreenMail smtp = new GreenMail(new ServerSetup(Integer.getInteger("mail.port", 3025), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            // Commits a verification request for the user root. The assertions run right after
            // that, so they expect the mail to be received already.
            publishInTransaction(new VerifyEmailRequest("root"), false);

            MimeMessage[] mails = smtp.getReceivedMessages();
            assertEquals(1, mails.length);
            // Relies on the test data giving root the address asserted here.
            assertEquals("root@localhost", mails[0].getAllRecipients()[0].toString());
            assertEquals("Verify your email address", mails[0].getSubject());
            assertTrue(mails[0].getContent().toString().contains("for the user root"));
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void aReportFileIsMailedWithTheGivenSubjectAndText() throws Exception {
        // An empty temporary .csv file is attached as the report; deleteOnExit removes it when the
        // JVM exits.
        File file = Files.createTempFile("report", ".csv").toFile();
        file.deleteOnExit();
        GreenMail smtp = new GreenMail(new ServerSetup(Integer.getInteger("mail.port", 3025), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            // The assertions that follow expect exactly one mail, whose subject is the given title
            // and whose body holds the given text.
            context.getBean(ReportService.class).sendReportAsEmail("root", new String[] { "ops@example.com" },
                    "Usage for May", "The usage report is attached.", file);

            MimeMessage[] mails = smtp.getReceivedMessages();
            assertEquals(1, mails.length);
            assertEquals("Usage for May", mails[0].getSubject());
            // GreenMailUtil.getBody returns the message body as text, so the contains check finds
            // the given text even with a file attached.
            assertTrue(GreenMailUtil.getBody(mails[0]).contains("The usage report is attached."));
        } finally {
            smtp.stop();
        }
    }
}
