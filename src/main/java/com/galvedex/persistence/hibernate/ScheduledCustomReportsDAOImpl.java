/*
 * Reads scheduled custom reports: all of them, or those of one frequency, each with optional
 * search parameters, or one report by an id given as text.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.ScheduledCustomReports;
import com.galvedex.persistence.ScheduledCustomReportsDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("scheduledCustomReportsDAO")
public class ScheduledCustomReportsDAOImpl extends GenericHibernateDAO<ScheduledCustomReports> implements ScheduledCustomReportsDAO {

    @Override
    public List<ScheduledCustomReports> getScheduledCustomReport(String frequency) {
        // The shorter overloads pass null search parameters, adding no ordering or paging of their
        // own.
        return getScheduledCustomReport(frequency, null);
    }

    @Override
    public List<ScheduledCustomReports> getScheduledCustomReport(String frequency, SearchParams params) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("frequency", frequency);
        return findByCriteria(params, conditions);
    }

    @Override
    public List<ScheduledCustomReports> getAllScheduledCustomReports() {
        // Null conditions as well as null params, so no filter is added here.
        return findByCriteria(null, null);
    }

    @Override
    public List<ScheduledCustomReports> getAllScheduledCustomReports(SearchParams params) {
        return findByCriteria(params, null);
    }

    @Override
    public ScheduledCustomReports getScheduledCustomReportById(String reportId) {
        Map<String, Object> conditions = getConditionsTemplate();
        // Long.valueOf throws NumberFormatException for null or non-numeric text such as "12a"
        // before any query runs.
        conditions.put("id", Long.valueOf(reportId));
        return findDistinctByCriteria(conditions);
    }
}
