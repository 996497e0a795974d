package com.galvedex.service;

import com.galvedex.model.JobStatus;

/**
 * Records and looks up the status of scheduled jobs.
 */
public interface JobManagementService {

    /** Records the start of a run. */
    JobStatus createJobStatus(JobStatus jobDetail);

    /** Records the outcome of a run; an error or warning mails the administrator and raises an event. */
    JobStatus save(JobStatus jobDetail);

    boolean runningJobAlreadyExist(String jobName);
}
