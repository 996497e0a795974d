/*
 * Reads scheduled custom reports: those of one frequency, or all of them, each with and without
 * search params, or a single report by its string id.
 */
package com.galvedex.persistence;

import com.galvedex.model.ScheduledCustomReports;
import com.galvedex.portal.config.SearchParams;

import java.util.List;

/**
 * DAO interface definition for {@link ScheduledCustomReports}.
 */
public interface ScheduledCustomReportsDAO extends GenericDAO<ScheduledCustomReports> {

    List<ScheduledCustomReports> getScheduledCustomReport(String frequency);

    /**
     * The frequency lookup above, shaped further by the given search params.
     */
    List<ScheduledCustomReports> getScheduledCustomReport(String frequency, SearchParams params);

    List<ScheduledCustomReports> getAllScheduledCustomReports();

    /**
     * The full listing, shaped further by the given search params.
     */
    List<ScheduledCustomReports> getAllScheduledCustomReports(SearchParams params);

    /**
     * Null when no report has the id.
     */
    ScheduledCustomReports getScheduledCustomReportById(String reportId);
}
