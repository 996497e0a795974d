/*
 * Declares one call that produces a scheduled custom report from its schedule, type, mode, date,
 * month and year.
 */
package com.galvedex.service;

import java.util.Calendar;

import com.galvedex.model.ScheduledCustomReports;

/**
 * Generates scheduled custom reports.
 */
public interface CustomReportService {

    String generateCustomReport(ScheduledCustomReports schedReport, String type, SequenceService sequenceService,
            StringBuffer result, String mode, Calendar date, String month, String year);
}
