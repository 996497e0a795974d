/*
 * Wraps JobStatusDAO in transactional methods for finding, creating, saving, deleting and paging
 * job status records. Both save overloads go through saveJobStatus, which merges the record and,
 * when its state is ERRORED, PARTIAL_ERROR or WARNING, can email the configured admin address and
 * always records a system-scoped portal event on the system tenant. Failures while notifying are
 * logged and not thrown, so a save still returns the merged record. createJobStatus stores
 * directly and sends nothing, whatever the state.
 */
package com.galvedex.service.impl;

import com.galvedex.internal.service.EmailService;
import com.galvedex.internal.service.EventService;
import com.galvedex.model.Event;
import com.galvedex.model.JobStatus;
import com.galvedex.persistence.JobStatusDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.JobManagementService;
import com.galvedex.service.MessageService;
import com.galvedex.service.TenantService;
import com.galvedex.utils.GetHostName;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of {@link JobManagementService}.
 */

@Service("jobManagementService")
public class JobManagementServiceImpl implements JobManagementService {
    @Autowired
    private JobStatusDAO jobStatusDAO;

    @Autowired
    private EventService eventService;

    @Autowired
    private TenantService tenantService;

    private Logger logger = Logger.getLogger(JobManagementServiceImpl.class);

    @Autowired
    private EmailService emailService;

    @Autowired
    private Configuration config;

    @Autowired
    private MessageService messageService;

    /*
     * (non-Javadoc)
     *
     * @see com.galvedex.service.JobManagementService#
     * locateJobByNameAndDate(java.lang.String, java.util.Date, java.util.Date)
     */
    @Transactional
    public JobStatus locateJobByNameAndDate(String name, Date startTime, Date endTime) {
        return jobStatusDAO.locateJobByNameAndDate(name, startTime, endTime);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galvedex.service.JobManagementService#locateJobById(java.lang
     * .String)
     */
    @Transactional
    public JobStatus locateJobById(String id) {
        return jobStatusDAO.find(id);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.galvedex.service.JobManagementService#createJobStatus(com.galvedex
     * .model.JobStatus)
     */
    @Transactional
    public JobStatus createJobStatus(JobStatus jobDetail) {
        // Skips saveJobStatus, so a record created already in an error state raises no email or
        // event.
        return jobStatusDAO.save(jobDetail);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galvedex.service.JobManagementService#save(com.galvedex.model.JobStatus)
     */
    @Transactional
    public JobStatus save(JobStatus jobDetail) {
        // The one-argument form always allows the email on error or warning.
        return saveJobStatus(jobDetail, true);
    }

    /**
     * Private method to save jobstatus and send notification if required
     *
     * @param jobDetail
     * @param sendMailOnError
     * @return
     */
    private JobStatus saveJobStatus(JobStatus jobDetail, boolean sendMailOnError) {
        // The DAO's merge result replaces jobDetail, so the state checks and the returned object
        // use it rather than the caller's instance.
        jobDetail = jobStatusDAO.merge(jobDetail);
        /*
         * Sending Notification emails for those job that ended with Error or got
         * warning
         */
        if (jobDetail.getState().equals(JobStatus.JobState.ERRORED.toString())
                || jobDetail.getState().equals(JobStatus.JobState.PARTIAL_ERROR.toString())
                || jobDetail.getState().equals(JobStatus.JobState.WARNING.toString())) {
            // Template model for the email; subject and jobName are added only when mail is sent.
            Map<String, Object> model = new HashMap<String, Object>();
            model.put("desc", jobDetail.getDescription());
            model.put("startTime", jobDetail.getStartTime());
            model.put("endTime", jobDetail.getEndTime());
            model.put("hostname", GetHostName.getHostName());
            try {
                // Defaults for ERRORED and PARTIAL_ERROR: the failure template, a message key
                // built from the job name such as "nightly.job.error" for job "nightly", and
                // CRITICAL severity.
                EmailService.EmailTemplate template = EmailService.EmailTemplate.JOB_FAILED;
                String notificationMessage = jobDetail.getJobName() + ".job.error";
                Event.Severity severity = Event.Severity.CRITICAL;
                String notificationMsgArg = jobDetail.getJobName();
                // A warning switches to the warning template, the shared "job.warning" key and
                // ALERT severity; the event argument stays the job name.
                if (jobDetail.getState().equals(JobStatus.JobState.WARNING.toString())) {
                    template = EmailService.EmailTemplate.JOB_WARNING;
                    notificationMessage = "job.warning";
                    severity = Event.Severity.ALERT;
                }
                // Only the email depends on this flag; the event below is created either way.
                if (sendMailOnError == true) {
                    // The display name is looked up under "batch.jobName." plus the job name and
                    // becomes argument 0 of the subject message.
                    String jobName = messageService.getMessage("batch.jobName."
                            + jobDetail.getJobName(), null, null);
                    String[] args = new String[1];
                    args[0] = jobName;
                    String subject = messageService.getMessage("email.subject.job_failed", args,
                            null);
                    model.put("subject", subject);
                    model.put("jobName", jobName);
                    // Sent to the single address held in the admin email configuration value.
                    emailService.sendSupportEmail(
                            template,
                            model,
                            new String[] { config
                                    .getValue(Configuration.Names.com_pelvaro_cpbm_portal_addressbook_adminEmail) },
                            null);
                }

                // The event is stamped with the current time and filed under the system tenant,
                // not the job's own tenant.
                eventService.createEvent(new Date(), tenantService.getSystemTenant(),
                        notificationMessage, notificationMsgArg, Event.Source.PORTAL,
                        Event.Scope.SYSTEM, Event.Category.SYSTEM, severity, true);
            } catch (Exception e) {
                // Catches failures from message lookup, email and event creation alike, so none of
                // them undo or block the save.
                logger.error(" Fail to sent email on job failure", e);
            }
        }
        return jobDetail;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galvedex.service.JobManagementService#getJobStatus()
     */
    @Transactional
    public List<JobStatus> getJobStatus() {
        // First page, with up to 100 records.
        return getJobStatus(null, 100);
    }

    @Transactional(readOnly = true)
    public List<JobStatus> getJobStatus(Integer page, Integer perPage) {
        SearchParams params = new SearchParams();
        // Descending order, so the newest records come first.
        params.setOrder(SearchParams.Order.DESC);
        if (perPage != null)
            params.setMaxResults(perPage);
        // Pages count from 1: page 3 with 20 per page starts at record 40; a null, zero or
        // negative page leaves the start unset.
        if (page != null && page > 0)
            params.setStart((page - 1) * params.getMaxResults());
        return jobStatusDAO.findAll(params);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.galvedex.service.JobManagementService#isSameInstanceOfJobRunning
     * (com.galvedex.model.JobStatus)
     */
    @Transactional
    public boolean isSameInstanceOfJobRunning(JobStatus jobStatus) {
        return jobStatusDAO.isSameInstanceOfJobRunning(jobStatus);

    }

    /*
     * (non-Javadoc)
     *
     * @see com.galvedex.service.JobManagementService#
     * runningJobAlreadyExist(java.lang.String)
     */
    @Transactional
    public boolean runningJobAlreadyExist(String jobName) {
        return jobStatusDAO.runningJobAlreadyExist(jobName);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.galvedex.service.JobManagementService#deleteJobStatus(com.galvedex
     * .model.JobStatus)
     */
    @Transactional
    public void deleteJobStatus(JobStatus jobStatus) {
        jobStatusDAO.delete(jobStatus);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.galvedex.service.JobManagementService#save(com.galvedex.model.JobStatus,
     * boolean)
     */
    @Transactional
    public JobStatus save(JobStatus jobStatus, boolean sendMailOnError) {
        // Passing false suppresses only the email; the event for an error or warning state is
        // still recorded.
        return saveJobStatus(jobStatus, sendMailOnError);
    }
}
