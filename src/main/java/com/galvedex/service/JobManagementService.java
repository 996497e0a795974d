package com.galvedex.service;

import com.galvedex.model.JobStatus;

import java.util.Date;
import java.util.List;

/**
 * Records and looks up the status of scheduled jobs.
 */
public interface JobManagementService {

    /** Records the start of a run. */
    JobStatus createJobStatus(JobStatus jobDetail);

    /** Records the outcome of a run; an error or warning mails the administrator and raises an event. */
    JobStatus save(JobStatus jobDetail);

    /**
     * Matches on the job name only. isSameInstanceOfJobRunning takes the whole status record
     * instead.
     */
    boolean runningJobAlreadyExist(String jobName);

    JobStatus locateJobByNameAndDate(String name, Date startTime, Date endTime);

    JobStatus locateJobById(String id);

    List<JobStatus> getJobStatus();

    List<JobStatus> getJobStatus(Integer page, Integer perPage);

    boolean isSameInstanceOfJobRunning(JobStatus jobStatus);

    void deleteJobStatus(JobStatus jobStatus);

    /**
     * sendMailOnError decides whether an error or warning mails the administrator.
     */
    JobStatus save(JobStatus jobStatus, boolean sendMailOnError);
}
