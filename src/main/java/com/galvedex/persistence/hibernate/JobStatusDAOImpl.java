/*
 * Queries JobStatus rows to find one run of a job and to tell whether a run is still going. Both
 * count queries share the RUNNING fragment and the outcome list from runningParams. One is limited
 * to the same whole second as a given run, excluding that run; the other covers any run of the
 * name.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.JobStatus;
import com.galvedex.persistence.JobStatusDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("jobStatusDAO")
public class JobStatusDAOImpl extends GenericHibernateDAO<JobStatus> implements JobStatusDAO {

    /** A run has ended once it has an end time or one of these outcomes. */
    private static final String RUNNING = "j.endTime is null and (j.state is null or j.state not in (:outcomes))";

    @Override
    public JobStatus locateJobByNameAndDate(String name, Date startTime, Date endTime) {
        Map<String, Object> params = getConditionsTemplate();
        params.put("name", name);
        params.put("startTime", startTime);
        // The lower bound is inclusive and, with no end time, the range stays open-ended.
        String query = "from JobStatus j where j.jobName = :name and j.startTime >= :startTime";
        if (endTime != null) {
            query += " and j.startTime <= :endTime";
            params.put("endTime", endTime);
        }
        SearchParams searchParams = new SearchParams();
        // Descending start time with one result returns the most recent run in the range.
        searchParams.setOrderBy("j.startTime", SearchParams.Order.DESC);
        searchParams.setMaxResults(1);
        return first(findByQuery(query, params, searchParams));
    }

    @Override
    public boolean isSameInstanceOfJobRunning(JobStatus jobStatus) {
        Map<String, Object> params = runningParams();
        params.put("name", jobStatus.getJobName());
        // The column keeps whole seconds, while an unsaved run may still carry milliseconds.
        long second = jobStatus.getStartTime().getTime() / 1000 * 1000;
        // Example: a start of 5,750 ms gives 5,000, so stored runs from 5,000 up to but not
        // including 6,000 ms count as the same instance.
        params.put("from", new Date(second));
        params.put("to", new Date(second + 1000));
        String query = "select count(j.id) from JobStatus j where j.jobName = :name"
                + " and j.startTime >= :from and j.startTime < :to and " + RUNNING;
        // A run that is already saved is left out so it does not count itself as a second
        // instance.
        if (jobStatus.getId() != null) {
            query += " and j.id <> :id";
            params.put("id", jobStatus.getId());
        }
        return findCountByQuery(query, params) > 0;
    }

    @Override
    public boolean runningJobAlreadyExist(String jobName) {
        Map<String, Object> params = runningParams();
        params.put("name", jobName);
        // Start time is ignored here: any unfinished run of the name counts.
        return findCountByQuery("select count(j.id) from JobStatus j where j.jobName = :name and " + RUNNING, params) > 0;
    }

    private Map<String, Object> runningParams() {
        List<String> outcomes = new ArrayList<String>();
        // Every JobState name goes in the list, so a row counts as running only when its end time
        // is null and its state is null or text matching no enum name.
        for (JobStatus.JobState state : JobStatus.JobState.values()) {
            outcomes.add(state.toString());
        }
        Map<String, Object> params = getConditionsTemplate();
        params.put("outcomes", outcomes);
        return params;
    }
}
