/*
 * Saves job runs with chosen names, start and end times, and states, flushes them, and checks the
 * JobStatusDAO queries that decide whether a run is in progress and which run started within a
 * time window. unsaved builds a run without persisting it, for the query that takes a JobStatus to
 * compare against; job builds one the same way and saves it.
 */
package com.galvedex.persistence.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvedex.model.JobStatus;
import com.galvedex.persistence.JobStatusDAO;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/**
 * A run is running while it has neither an end time nor an outcome.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
@Transactional
public class JobStatusDAOImplTest {

    private static final long HOUR = 60L * 60 * 1000;

    /**
     * Computed once when the class loads, two hours back, so TODAY plus an hour is still in the
     * past and a run ending then has already ended.
     */
    private static final Date TODAY = new Date(System.currentTimeMillis() - 2 * HOUR);

    private static final Date YESTERDAY = new Date(TODAY.getTime() - 24 * HOUR);

    @Autowired
    private JobStatusDAO jobStatusDAO;

    @Test
    public void onlyRunsWithoutEndOrOutcomeAreRunning() {
        // The one billing run still going: no end time and no state.
        JobStatus running = job("billing", TODAY, null, null);
        job("billing", YESTERDAY, new Date(YESTERDAY.getTime() + HOUR), null);
        job("usage", TODAY, new Date(TODAY.getTime() + HOUR), null);
        // This run has no end time, but its ERRORED state alone keeps it from counting as running.
        job("reports", TODAY, null, JobStatus.JobState.ERRORED.toString());
        jobStatusDAO.flush();

        assertTrue(jobStatusDAO.runningJobAlreadyExist("billing"));
        assertFalse(jobStatusDAO.runningJobAlreadyExist("usage"));
        assertFalse(jobStatusDAO.runningJobAlreadyExist("reports"));

        assertTrue(jobStatusDAO.isSameInstanceOfJobRunning(unsaved("billing", TODAY)));
        // A match needs the same name and start time of a running run: yesterday's billing run has
        // ended, and the usage run of TODAY has an end time.
        assertFalse(jobStatusDAO.isSameInstanceOfJobRunning(unsaved("billing", YESTERDAY)));
        assertFalse(jobStatusDAO.isSameInstanceOfJobRunning(unsaved("usage", TODAY)));
        assertFalse("a run is not another instance of itself", jobStatusDAO.isSameInstanceOfJobRunning(running));
    }

    @Test
    public void locateFindsTheNamedRunStartedInTheWindow() {
        JobStatus today = job("billing", TODAY, null, null);
        JobStatus yesterday = job("billing", YESTERDAY, new Date(YESTERDAY.getTime() + HOUR), null);
        job("usage", new Date(TODAY.getTime() - HOUR), null, null);
        jobStatusDAO.flush();

        // The first window runs from three hours before TODAY to now and holds today's billing
        // run. The usage run, started an hour before TODAY, lies in it too but has another name.
        Date windowStart = new Date(TODAY.getTime() - 3 * HOUR);
        assertEquals(today.getId(), jobStatusDAO.locateJobByNameAndDate("billing", windowStart, new Date()).getId());
        // A window from an hour before YESTERDAY up to the first window's start holds only
        // yesterday's run.
        assertEquals(yesterday.getId(),
                jobStatusDAO.locateJobByNameAndDate("billing", new Date(YESTERDAY.getTime() - HOUR), windowStart).getId());
        // With no run of that name in the window, the lookup returns null rather than throwing.
        assertNull(jobStatusDAO.locateJobByNameAndDate("reports", windowStart, new Date()));
    }

    private JobStatus job(String name, Date start, Date end, String state) {
        JobStatus job = unsaved(name, start);
        job.setEndTime(end);
        job.setState(state);
        return jobStatusDAO.save(job);
    }

    private JobStatus unsaved(String name, Date start) {
        JobStatus job = new JobStatus();
        job.setJobName(name);
        job.setStartTime(start);
        return job;
    }
}
