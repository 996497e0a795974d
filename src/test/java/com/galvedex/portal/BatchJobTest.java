/*
 * The class is not @Transactional, so rows built in TransactionTemplate blocks are committed and
 * the jobs, which Main.runJob runs with their own transactions, can see them. Main is initialized
 * from the test context before each test. Each test then runs a job, either alone or with a local
 * FTP server or SMTP server to receive what the job sends. Afterwards it reads the JobStatus row
 * and other results back in a fresh session.
 */
package com.galvedex.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvedex.model.AccountType;
import com.galvedex.model.Address;
import com.galvedex.model.Channel;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.Event;
import com.galvedex.model.JobStatus;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.PaymentTransaction;
import com.galvedex.model.billing.SalesLedgerCreditRecord;
import com.galvedex.model.billing.SalesLedgerRecord;
import com.galvedex.service.TenantService;
import com.galvedex.service.billing.BillingAdminService;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;

import javax.mail.internet.MimeMessage;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Batch jobs run from the start's context through Main, as the portal user, and leave their
 * JobStatus row (the tests' SMTP port is the mail.port property, 3025 in the build).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
public class BatchJobTest {

    /**
     * Holds the FTP home directory and is deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Autowired
    private ApplicationContext context;

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private PlatformTransactionManager transactionManager;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private BillingAdminService billingAdminService;

    /**
     * Opens a session of its own rather than the current one, so it reads committed rows and not
     * entities cached by an earlier session. uniqueResult gives null when no row matches and
     * throws when more than one does.
     */
    private Object unique(String hql, Object id) {
        Session session = sessionFactory.openSession();
        try {
            return session.createQuery(hql).setParameter("v", id).uniqueResult();
        } finally {
            session.close();
        }
    }

    @Before
    public void initialize() throws Exception {
        // Runs before each test with the injected context, ahead of any Main.runJob call.
        Main.initialize(context);
    }

    /** A tenant with its owner and, dated yesterday, a posted statement, a payment and a failed payment. */
    private String exportedTenant(Session session, Address address) {
        Tenant tenant = new Tenant();
        tenant.setName("export-" + tenant.getUuid());
        tenant.setAccountType((AccountType) session.get(AccountType.class, 2L));
        tenant.setSourceChannel((Channel) session.get(Channel.class, 1L));
        tenant.setCurrency((CurrencyValue) session.get(CurrencyValue.class, 1L));
        tenant.setState(Tenant.State.ACTIVE);
        tenant.setAddress(address);
        session.save(tenant);
        User owner = new User();
        owner.setUserName(tenant.getName());
        owner.setTenant(tenant);
        session.save(owner);
        // The owner is linked only after it has been saved with its tenant.
        tenant.setOwner(owner);
        Date yesterday = new Date(System.currentTimeMillis() - 24 * 3600 * 1000L);
        AccountStatement statement = new AccountStatement(tenant, yesterday, yesterday);
        statement.setCurrency(tenant.getCurrency());
        statement.setState(AccountStatement.State.POSTED);
        statement.setPostedAt(yesterday);
        new SalesLedgerCreditRecord(BigDecimal.TEN, statement, SalesLedgerRecord.Type.RECORD, "cheque", null);
        session.save(statement);
        PaymentTransaction failure = new PaymentTransaction();
        failure.setTenant(tenant);
        failure.setAmount(BigDecimal.ONE);
        failure.setState(PaymentTransaction.State.ERRORED);
        session.save(failure);
        // Flushes the inserts first, so the bulk updates below find the rows.
        session.flush();
        // Bulk HQL updates run directly against the database and backdate createdAt on the
        // tenant's ledger records and payment transactions to yesterday.
        for (String entity : new String[] { "SalesLedgerRecord", "PaymentTransaction" }) {
            session.createQuery("update " + entity + " set createdAt = :d where tenant = :t")
                    .setParameter("d", yesterday).setParameter("t", tenant).executeUpdate();
        }
        return tenant.getUuid();
    }

    @Test
    public void billingExportShipsAFilePerStreamToTheExportServer() throws Exception {
        // Only the first tenant gets the address; its city, Lyon, is expected in every exported
        // file.
        final Address address = new Address();
        address.setCity("Lyon");
        // Both tenants are committed before the FTP server starts and the export runs.
        String[] tenants = new TransactionTemplate(transactionManager).execute(status -> new String[] {
                exportedTenant(sessionFactory.getCurrentSession(), address),
                exportedTenant(sessionFactory.getCurrentSession(), null) });
        // the seeded export URL is ftp://127.0.0.1:2121, anonymous
        File home = tmp.newFolder("ftp");
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(2121);
        serverFactory.addListener("default", listener.createListener());
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        anonymous.setHomeDirectory(home.getAbsolutePath());
        anonymous.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        serverFactory.getUserManager().save(anonymous);
        FtpServer server = serverFactory.createServer();
        server.start();
        try {
            // The null third argument runs the job without a target tenant.
            JobStatus run = Main.runJob(context, Main.BILLING_EXPORT, null);

            JobStatus stored = (JobStatus) unique("from JobStatus where id = :v", run.getId());
            assertEquals(JobStatus.JobState.SUCCESS.toString(), stored.getState());
            assertEquals(Main.BILLING_EXPORT, stored.getJobName());
            // Three entries are expected in the home directory, one per stream, each a directory.
            // The first file in each must name both tenants' uuids and the city.
            assertEquals(3, home.list().length);
            for (File stream : home.listFiles()) {
                String file = new String(Files.readAllBytes(stream.listFiles()[0].toPath()), StandardCharsets.UTF_8);
                assertTrue(file.contains(tenants[0]) && file.contains(tenants[1]) && file.contains("Lyon"));
            }
        } finally {
            // Stopped in finally, so a failed assertion does not leave port 2121 bound for later
            // tests.
            server.stop();
        }
    }

    @Test
    public void aFailedRunIsRecordedAsErroredWithItsEventAndMail() throws Exception {
        // The port comes from the mail.port system property, with 3025 as the default.
        GreenMail smtp = new GreenMail(new ServerSetup(Integer.getInteger("mail.port", 3025), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            // An unknown tenant makes the run fail, and the failure has to be recorded rather than
            // thrown from runJob.
            JobStatus run = Main.runJob(context, "accountStatementUpdate", "no-such-tenant");

            JobStatus stored = (JobStatus) unique("from JobStatus where id = :v", run.getId());
            assertEquals(JobStatus.JobState.ERRORED.toString(), stored.getState());
            // The event is found by its message key, accountStatementUpdate.job.error, and must be
            // logged as CRITICAL.
            Event event = (Event) unique("from Event where message = :v", "accountStatementUpdate.job.error");
            assertEquals(Event.Severity.CRITICAL, event.getSeverity());
            MimeMessage[] mails = smtp.getReceivedMessages();
            // Exactly one mail, sent to admin@localhost, must reach the local SMTP server.
            assertEquals(1, mails.length);
            assertEquals("admin@localhost", mails[0].getAllRecipients()[0].toString());
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void aBillingJobRunsForACustomerTenantInOneSession() throws Exception {
        // a tenant as billing leaves it once initialized: its first provisional statement
        final Tenant tenant = new TransactionTemplate(transactionManager).execute(status -> {
            // The tenant is committed in its own transaction, so the later service calls and the
            // job load it fresh by uuid.
            Session session = sessionFactory.getCurrentSession();
            Tenant created = new Tenant();
            created.setName("job-" + created.getUuid());
            created.setAccountType((AccountType) session.get(AccountType.class, 2L));
            created.setState(Tenant.State.ACTIVE);
            session.save(created);
            return created;
        });
        // The service calls below run as portal with the ROLE_ACCOUNT_CRUD authority.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("portal", null,
                Collections.singletonList(new SimpleGrantedAuthority("ROLE_ACCOUNT_CRUD"))));
        try {
            // initialize runs and commits in its own transaction before the job starts.
            new TransactionTemplate(transactionManager).execute(status -> {
                billingAdminService.initialize(tenantService.get(tenant.getUuid()));
                return null;
            });
        } finally {
            // The security context is held per thread, so it is cleared even on failure, and later
            // tests do not run as portal.
            SecurityContextHolder.clearContext();
        }

        // the posting job reads the statements outside the services' transactions
        JobStatus run = Main.runJob(context, "postAccountStatement", tenant.getUuid());

        // The job's own returned status must show SUCCESS.
        assertEquals(JobStatus.JobState.SUCCESS.toString(), run.getState());
        // After the posting job, the tenant's statement is still expected to be PROVISIONAL.
        assertEquals(AccountStatement.State.PROVISIONAL, ((AccountStatement) unique(
                "from AccountStatement where tenant.id = :v", tenant.getId())).getState());
    }
}
