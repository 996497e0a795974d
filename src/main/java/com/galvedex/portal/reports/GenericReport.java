package com.galvedex.portal.reports;

import com.galvedex.model.Report;

/**
 * A report that builds its own data, as a chart report and as a fusion-chart report.
 */
public interface GenericReport {

    Report getReport();

    Report getFusionReport();
}
