package com.galvedex.service.impl;

import com.galvedex.model.ScheduledCustomReports;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.persistence.billing.AccountStatementDAO;
import com.galvedex.service.CustomReportService;
import com.galvedex.service.SequenceService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Generates a scheduled custom report: the account statements of a month, as CSV.
 */
@Service("customReportService")
public class CustomReportServiceImpl implements CustomReportService {

    private static final Logger logger = Logger.getLogger(CustomReportServiceImpl.class);

    /** The sequence that numbers the reports. */
    public static final String REPORT_SEQUENCE = "custom_report";

    @Autowired
    private AccountStatementDAO accountStatementDAO;

    /**
     * Appends to result a CSV header and one line per account statement whose billing period
     * starts in the report month: month (1-12) of year when both are given, else the month of
     * date. Returns the report name, type followed by "-" and the next value of the
     * "custom_report" sequence; when the sequence fails (logged) it returns null and appends
     * nothing. mode is not used.
     */
    @Override
    @Transactional(readOnly = true)
    public String generateCustomReport(ScheduledCustomReports schedReport, String type,
            SequenceService sequenceService, StringBuffer result, String mode, Calendar date, String month,
            String year) {
        String reportName;
        try {
            // The number is taken before anything is appended, so a sequence failure leaves result
            // untouched.
            reportName = type + "-" + sequenceService.nextValue(REPORT_SEQUENCE);
        } catch (Exception e) {
            logger.error("Cannot number the custom report " + schedReport.getId(), e);
            return null;
        }
        Calendar start;
        if (StringUtils.isNotBlank(month) && StringUtils.isNotBlank(year)) {
            // Calendar months are zero-based, so month "3" becomes index 2, March. The calendar is
            // lenient, so month "13" rolls into January of the next year. Non-numeric text throws
            // NumberFormatException.
            start = new GregorianCalendar(Integer.parseInt(year), Integer.parseInt(month) - 1, 1);
        } else {
            // date must be set whenever month or year is blank. Only its year and month are used.
            start = new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), 1);
        }
        Calendar end = (Calendar) start.clone();
        // The end is the first day of the next month and is exclusive. The query therefore covers
        // every statement of the month whatever its time of day, and December rolls into the next
        // year.
        end.add(Calendar.MONTH, 1);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("start", start.getTime());
        params.put("end", end.getTime());
        List<AccountStatement> statements = accountStatementDAO.findByQuery(
                "from AccountStatement a where a.billingPeriodStartDate >= :start"
                        + " and a.billingPeriodStartDate < :end order by a.billingPeriodStartDate, a.id",
                params, null);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        result.append("Account ID,Account Name,Currency,Billing Period Start,Billing Period End,State,Final Charges\n");
        for (AccountStatement statement : statements) {
            // Tenant, both billing dates and final charges must be set on every statement. Only a
            // null currency is allowed, and it gives an empty cell.
            result.append(csv(statement.getTenant().getAccountId())).append(',')
                    .append(csv(statement.getTenant().getName())).append(',')
                    .append(csv(statement.getCurrency() == null ? null : statement.getCurrency().getCurrencyCode()))
                    .append(',').append(format.format(statement.getBillingPeriodStartDate())).append(',')
                    .append(format.format(statement.getBillingPeriodEndDate())).append(',')
                    .append(statement.getState()).append(',')
                    .append(statement.getFinalCharges().toPlainString()).append('\n');
        }
        logger.info("Generated custom report " + reportName + " (schedule " + schedReport.getId() + ", "
                + schedReport.getFrequency() + ") with " + statements.size() + " statements from "
                + format.format(start.getTime()));
        return reportName;
    }

    /** A CSV cell: quoted, inner quotes doubled; empty for null. */
    private static String csv(String value) {
        // For example, a"b becomes "a""b".
        return value == null ? "" : "\"" + value.replace("\"", "\"\"") + "\"";
    }
}
