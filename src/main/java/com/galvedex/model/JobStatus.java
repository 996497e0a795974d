/*
 * Records one job run as a row with a generated id and a name, description, start time, end time
 * and state. Every field except the id changes only through plain setters.
 */
package com.galvedex.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One run of a scheduled job: name, description, start and end time and the outcome. The state
 * is kept as the name of a JobState.
 */
@Entity
@Table(name = "job_statuses")
public class JobStatus implements EntityBase {

    private static final long serialVersionUID = 1L;

    /** Outcomes of a job run; the state column holds their names. */
    public enum JobState {
        /**
         * Stored by name, not ordinal, because the state column is a String. Renaming a constant
         * leaves old rows holding names that no constant matches.
         */
        ERRORED, PARTIAL_ERROR, WARNING, SUCCESS
    }

    /**
     * Generated by the database on insert; null before.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "job_name")
    private String jobName;

    @Column(name = "description", length = 4000)
    private String description;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "start_time")
    private Date startTime;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "end_time")
    private Date endTime;

    @Column(name = "state")
    private String state;

    public Long getId() {
        return id;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getState() {
        return state;
    }

    /**
     * Accepts any string, and nothing here checks that it is a JobState name. Pass JobState.name()
     * values so the column can still be read back as a JobState.
     */
    public void setState(String state) {
        this.state = state;
    }
}
