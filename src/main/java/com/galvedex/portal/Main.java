package com.galvedex.portal;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.orm.hibernate3.SessionFactoryUtils;
import org.springframework.orm.hibernate3.SessionHolder;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.synyx.messagesource.InitializableMessageSource;

import com.galvedex.billing.job.service.BillingProcess;
import com.galvedex.billing.job.service.UsageBatchProcess;
import com.galvedex.internal.service.CustomizationInitializerService;
import com.galvedex.internal.service.PrivilegeService;
import com.galvedex.internal.service.UsageService;
import com.galvedex.model.JobStatus;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceUsageMarker;
import com.galvedex.model.Tenant;
import com.galvedex.model.TrialAccount;
import com.galvedex.model.User;
import com.galvedex.persistence.TenantDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.DateTimeService;
import com.galvedex.service.JobManagementService;
import com.galvedex.service.TenantService;
import com.galvedex.service.TrialService;
import com.galvedex.service.UserService;
import com.galvedex.service.impl.ApplicationResourceFiletoDBImporter;
import com.pelvaro.cpbm.billing.export.stream.Stream;
import com.pelvaro.cpbm.billing.export.model.StreamConfigurationInstance;
import com.pelvaro.cpbm.billing.export.stream.service.StreamExportService;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.spi.BaseConnector;
import com.pelvaro.cpbm.platform.spi.TenantBasedUsageCollector;
import com.pelvaro.cpbm.platform.spi.UsageCollector;

/**
 * Starts the portal back end: loads its Spring context and runs the customization initializers.
 * Without arguments it keeps running until the process is stopped, when the context is closed.
 * With a job name (and optionally a tenant uuid) it runs that batch job as the portal system
 * user, records the run as a JobStatus row, and exits: 0 when the job succeeded, 1 otherwise.
 */
public class Main {

    /** The billing jobs, by bean name: each runs for the named tenant, or for every customer tenant not removed. */
    public static final List<String> BILLING_JOBS = Arrays.asList("accountStatementUpdate",
            "postAccountStatement", "paymentRunService", "spendLimitService", "accountSuspensionImpl");

    public static final String USAGE_BATCH = "usageBatch";

    public static final String BILLING_EXPORT = "billingExport";

    public static final String TRIAL_EXPIRY = "trialExpiry";

    /**
     * Page size for reading active trials; a page shorter than this is the last.
     */
    private static final int PAGE_SIZE = 100;

    private static Logger logger = Logger.getLogger(Main.class);

    public static void main(String[] args) throws InterruptedException, IOException {
        ClassPathXmlApplicationContext context = start();
        // Without a job name the back end runs as a server.
        if (args.length == 0) {
            context.registerShutdownHook();
            context.start();
            logger.info("Portal back end started with " + context.getBeanDefinitionCount() + " beans");
            // Joining its own thread returns only by interrupt, so the process stays up until the
            // shutdown hook closes the context.
            Thread.currentThread().join();
        }
        JobStatus status = runJob(context, args[0], args.length > 1 ? args[1] : null);
        context.close();
        // Exit status 0 only for a recorded SUCCESS; an unknown job or a run still going on gives
        // null and so 1.
        System.exit(status != null && JobStatus.JobState.SUCCESS.toString().equals(status.getState()) ? 0 : 1);
    }

    /**
     * Loads the context and hands the shipped customization defaults to the services that read
     * them, as the bootstrap of a common customization bundle does.
     */
    public static ClassPathXmlApplicationContext start() throws IOException {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
        initialize(context);
        return context;
    }

    /**
     * Imports the portal's own messages (the property files of the classpath folder "messages")
     * into the message table, then runs each customization initializer of the context once.
     */
    public static void initialize(ApplicationContext context) throws IOException {
        // getFile needs "messages" to be a folder on the file system; inside a jar it throws and
        // start fails.
        context.getBean(ApplicationResourceFiletoDBImporter.class).importToDB(
                new ClassPathResource("messages").getFile().getPath(),
                context.getBean("messageSource", InitializableMessageSource.class));
        for (CustomizationInitializerService initializer : context.getBeansOfType(
                CustomizationInitializerService.class).values()) {
            initializer.initialize();
        }
    }

    /**
     * Runs the named job as the portal system user and records it. Returns the recorded run, or
     * null when the name is unknown or a run of the same job is still going on.
     */
    public static JobStatus runJob(final ApplicationContext context, final String jobName, final String tenantUuid) {
        // Only these names pass; execute relies on this to treat its last case as the trial job.
        if (!BILLING_JOBS.contains(jobName) && !USAGE_BATCH.equals(jobName) && !BILLING_EXPORT.equals(jobName)
                && !TRIAL_EXPIRY.equals(jobName)) {
            logger.error("Unknown job " + jobName + "; the jobs are " + BILLING_JOBS + ", " + USAGE_BATCH + ", "
                    + BILLING_EXPORT + " and " + TRIAL_EXPIRY);
            return null;
        }
        JobManagementService jobManagementService = context.getBean(JobManagementService.class);
        // An overlapping run is refused before anything is written, so it leaves no JobStatus row.
        if (jobManagementService.runningJobAlreadyExist(jobName)) {
            logger.error("A run of " + jobName + " is still going on");
            return null;
        }
        // Signed in before the status row is created, so that write runs as the portal user too.
        loginAsPortal(context);
        JobStatus status = new JobStatus();
        status.setJobName(jobName);
        status.setStartTime(new Date());
        // Keeps the instance createJobStatus returns, which the final save updates.
        status = jobManagementService.createJobStatus(status);
        // One Hibernate session spans the run, as the jobs read lazy associations between the
        // services' transactions; it writes only when a transaction commits.
        SessionFactory sessionFactory = context.getBean(SessionFactory.class);
        Session session = SessionFactoryUtils.getSession(sessionFactory, true);
        session.setFlushMode(FlushMode.MANUAL);
        // Bound to the thread, so the transactions and DAOs of the run use this one session
        // instead of opening their own.
        TransactionSynchronizationManager.bindResource(sessionFactory, new SessionHolder(session));
        try {
            // PrivilegedAction cannot throw checked exceptions, so the job's exception is returned
            // and rethrown below, to reach the one catch.
            Exception failure = context.getBean(PrivilegeService.class).runAsPortal(new PrivilegedAction<Exception>() {
                @Override
                public Exception run() {
                    try {
                        execute(context, jobName, tenantUuid);
                        return null;
                    } catch (Exception e) {
                        return e;
                    }
                }
            });
            if (failure != null) {
                throw failure;
            }
            status.setState(JobStatus.JobState.SUCCESS.toString());
            status.setDescription(jobName + " completed");
        } catch (Throwable e) {
            logger.error("Job " + jobName + " failed", e);
            status.setState(JobStatus.JobState.ERRORED.toString());
            // as much of the error as the description column keeps
            status.setDescription(StringUtils.abbreviate(jobName + " failed: " + e, 4000));
        } finally {
            // Sign-out, unbind and close happen even when the job failed; the session is unbound
            // before it is closed.
            SecurityContextHolder.clearContext();
            TransactionSynchronizationManager.unbindResource(sessionFactory);
            SessionFactoryUtils.closeSession(session);
        }
        // The end time and the final save come after the run's session is closed.
        status.setEndTime(new Date());
        return jobManagementService.save(status);
    }

    /** Authenticates the portal system user, with its profile's authorities, for this thread. */
    static void loginAsPortal(ApplicationContext context) {
        final UserService userService = context.getBean(UserService.class);
        // The user and its authorities are read in one transaction, so they are loaded before it
        // ends; the token carries no credentials.
        UsernamePasswordAuthenticationToken token = new TransactionTemplate(
                context.getBean(PlatformTransactionManager.class)).execute(status -> {
                    User portal = userService.getSystemUser(UserService.Handle.PORTAL);
                    return new UsernamePasswordAuthenticationToken(portal.getUsername(), null, portal.getAuthorities());
                });
        SecurityContextHolder.getContext().setAuthentication(token);
    }

    private static void execute(ApplicationContext context, String jobName, String tenantUuid) throws Exception {
        if (BILLING_JOBS.contains(jobName)) {
            BillingProcess process = context.getBean(jobName, BillingProcess.class);
            // A given tenant uuid runs the job for that tenant only; otherwise tenants go one by
            // one, and an exception stops the rest.
            for (String uuid : tenantUuid != null ? Arrays.asList(tenantUuid) : customerTenants(context)) {
                process.process(uuid);
            }
        } else if (USAGE_BATCH.equals(jobName)) {
            processUsage(context);
        } else if (BILLING_EXPORT.equals(jobName)) {
            exportStreams(context);
        } else {
            // Only TRIAL_EXPIRY is left here, as runJob lets no other name through.
            investigateTrials(context);
        }
    }

    /** The uuids of every tenant but the system tenant and the removed ones. */
    private static List<String> customerTenants(ApplicationContext context) {
        final TenantDAO tenantDAO = context.getBean(TenantDAO.class);
        // Read before the transaction; tenants are compared to it by id.
        final Long systemTenantId = context.getBean(TenantService.class).getSystemTenant().getId();
        return new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).execute(status -> {
            List<String> uuids = new ArrayList<String>();
            // No extra conditions and default search parameters: every tenant not soft deleted.
            for (Tenant tenant : tenantDAO.findByCriteriaExcludingSoftDeleted(new SearchParams(),
                    new HashMap<String, Object>())) {
                if (!tenant.getId().equals(systemTenantId)) {
                    uuids.add(tenant.getUuid());
                }
            }
            return uuids;
        });
    }

    /**
     * Collects usage from each cloud service instance whose connector is a usage collector, from
     * its usage marker on: per tenant that has the instance enabled for a tenant based collector,
     * else once for the instance.
     */
    private static void processUsage(ApplicationContext context) throws Exception {
        UsageBatchProcess usageBatchProcess = context.getBean(UsageBatchProcess.class);
        ConnectorManagementService connectorManagementService = context.getBean(ConnectorManagementService.class);
        TenantService tenantService = context.getBean(TenantService.class);
        UsageService usageService = context.getBean(UsageService.class);
        // One collection time for every instance and tenant of the batch.
        Date collectTime = context.getBean(DateTimeService.class).getCurrentDate();
        // Loaded at most once, and only when some connector collects per tenant.
        List<String> customers = null;
        // preProcess and postProcess bracket the whole batch, not each instance.
        usageBatchProcess.preProcess();
        for (ServiceInstance instance : connectorManagementService.getCloudTypeServiceInstances()) {
            BaseConnector connector = connectorManagementService.getServiceInstance(instance.getUuid());
            if (!(connector instanceof UsageCollector)) {
                continue;
            }
            List<Tenant> tenants = new ArrayList<Tenant>();
            if (connector instanceof TenantBasedUsageCollector) {
                if (customers == null) {
                    customers = customerTenants(context);
                }
                for (String uuid : customers) {
                    Tenant tenant = tenantService.get(uuid);
                    for (ServiceInstance enabled : tenantService.getEnabledCSInstances(tenant)) {
                        if (enabled.getUuid().equals(instance.getUuid())) {
                            tenants.add(tenant);
                        }
                    }
                }
            } else {
                // A null tenant collects once for the whole instance.
                tenants.add(null);
            }
            for (Tenant tenant : tenants) {
                ServiceInstanceUsageMarker marker = usageService.getMarker(instance, tenant);
                usageBatchProcess.processUsageBatch((UsageCollector) connector, tenant,
                        marker != null ? marker : new ServiceInstanceUsageMarker(instance, tenant), collectTime,
                        instance.getUuid(), null);
            }
        }
        usageBatchProcess.postProcess();
    }

    /** Writes and ships each billing export stream, batch after batch until the stream is complete. */
    private static void exportStreams(ApplicationContext context) {
        StreamExportService streamExportService = context.getBean(StreamExportService.class);
        for (Stream stream : context.getBeansOfType(Stream.class).values()) {
            StreamConfigurationInstance configuration = streamExportService.getStreamConfiguration(stream.getStreamName());
            if (configuration == null) {
                logger.info("No billing export configured for " + stream.getStreamName());
                continue;
            }
            stream.initialize(configuration);
            // Each getData call yields the next batch; the loop ends only when the configuration
            // reports the stream complete.
            while (!configuration.isComplete()) {
                streamExportService.process(stream.getData(configuration), configuration);
            }
            stream.cleanup();
        }
    }

    /** Checks every trial that has neither expired nor converted. */
    private static void investigateTrials(ApplicationContext context) throws Exception {
        TrialService trialService = context.getBean(TrialService.class);
        List<TrialAccount> trials = new ArrayList<TrialAccount>();
        // Pages are numbered from 1. With 250 active trials the pages hold 100, 100 and 50, and
        // the third ends the loop.
        for (int page = 1;; page++) {
            List<TrialAccount> batch = trialService.getActiveTrials(page, PAGE_SIZE);
            trials.addAll(batch);
            if (batch.size() < PAGE_SIZE) {
                break;
            }
        }
        // All pages are read before any trial is investigated, so a trial that stops being active
        // does not shift the pages still to read.
        for (TrialAccount trial : trials) {
            trialService.investigateTrialExpiry(trial);
        }
    }

}
