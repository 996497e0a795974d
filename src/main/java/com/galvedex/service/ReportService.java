/*
 * Declares usage reports grouped by user, scheduled custom reports, chart data and report mailing.
 * Usage comes back as a HashMap from User to lists of UsageObject. Chart and spend data come back
 * as a HashMap from String to Object, chosen by a type and a locale. generateCustomReport takes a
 * SequenceService and a StringBuffer along with the schedule, mode and period.
 */
package com.galvedex.service;

import com.galvedex.model.Report;
import com.galvedex.model.ScheduledCustomReports;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.portal.reports.GenericReport;
import com.galvedex.usage.model.UsageObject;

import java.io.File;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Usage details, scheduled custom reports and report mailing.
 */
public interface ReportService {

    HashMap<User, List<UsageObject>> getUsageDetailsByOwnership(boolean allUserUsages, String tenantId,
            String userId, Date date);

    /**
     * Adds to the four-argument form a map from a String key to a Double of included usage.
     */
    HashMap<User, List<UsageObject>> getUsageDetailsByOwnership(boolean allUserUsages, String tenantId,
            String userId, Date date, Map<String, Double> productIdIncludesUsageMap);

    void sendReportEmail(User user, String image, String title);

    List<ScheduledCustomReports> getScheduledCustomReports(String frequency);

    List<ScheduledCustomReports> getScheduledCustomReports(String frequency, Integer page, Integer perPage);

    ScheduledCustomReports getScheduledCustomReportById(String reportId);

    /**
     * Returns a String while also receiving a StringBuffer result; the date arrives both as a
     * Calendar and as month and year strings.
     */
    String generateCustomReport(ScheduledCustomReports schedReport, String type, SequenceService sequenceService,
            StringBuffer result, String mode, Calendar date, String month, String year);

    void sendReportAsEmail(String username, String[] to, String subject, String text, File file);

    Report generateReport(GenericReport genericReport);

    Report generateFusionReport(GenericReport genericReport);

    HashMap<String, Object> getChartData(User user, String type, Locale locale);

    /**
     * getChartData and getSpendVsBudgetData each have an overload with an AccountStatement;
     * getMonthSpend and getTotalPaymentAndCredits take the statement alone.
     */
    HashMap<String, Object> getChartData(User user, String type, Locale locale, AccountStatement accountStatement);

    HashMap<String, Object> getSpendVsTypeData(User user, String type, Locale locale);

    HashMap<String, Object> getSpendVsBudgetData(User user, String type, Locale locale);

    HashMap<String, Object> getSpendVsBudgetData(User user, String type, Locale locale, AccountStatement accountStatement);

    List<UsageObject> getMonthlyUsageReportForPartner(Tenant tenant);

    List<ScheduledCustomReports> getAllScheduledCustomReports();

    List<ScheduledCustomReports> getAllScheduledCustomReports(Integer page, Integer perPage);

    BigDecimal getMonthSpend(AccountStatement accountStatement);

    BigDecimal getTotalPaymentAndCredits(AccountStatement accountStatement);
}
