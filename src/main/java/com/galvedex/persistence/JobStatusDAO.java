package com.galvedex.persistence;

import com.galvedex.model.JobStatus;

import java.util.Date;

/**
 * A run counts as running while it has no end time and no outcome (JobState) recorded.
 */
public interface JobStatusDAO extends GenericDAO<JobStatus> {

    /**
     * The latest run of the named job that started within the window (both bounds inclusive; a
     * null endTime leaves the window open), or null.
     */
    JobStatus locateJobByNameAndDate(String name, Date startTime, Date endTime);

    /**
     * Whether another run of the same job with the same start time is still running.
     */
    boolean isSameInstanceOfJobRunning(JobStatus jobStatus);

    /**
     * Unlike isSameInstanceOfJobRunning, this takes only the job name, so no start time narrows
     * the check.
     */
    boolean runningJobAlreadyExist(String jobName);
}
