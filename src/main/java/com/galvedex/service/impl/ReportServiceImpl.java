/*
 * Serves billing and usage report data and scheduled custom reports for the portal. The chart
 * methods read account statements through the billing service and return plain maps of keys such
 * as series, totals and thresholds for a front end to render, and getChartData wraps the
 * spend-versus-budget map under one key. Two usage reports run hand-built SQL over JDBC
 * connections from the two injected data sources. Each closes its resources in a finally block and
 * logs SQL errors instead of rethrowing them. Scheduled report lookups pass paging and descending
 * order to the DAO, and mail requests go out as SendReport events published on the application
 * context.
 */
package com.galvedex.service.impl;

import com.galvedex.event.PortalEvent;
import com.galvedex.event.SendReport;
import com.galvedex.internal.service.EventService;
import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.model.Event;
import com.galvedex.model.Product;
import com.galvedex.model.Report;
import com.galvedex.model.ScheduledCustomReports;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.SalesLedgerCreditRecord;
import com.galvedex.model.billing.UserSpendSummary;
import com.galvedex.persistence.ScheduledCustomReportsDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.portal.reports.GenericReport;
import com.galvedex.service.CustomReportService;
import com.galvedex.service.ProductBundleService;
import com.galvedex.service.ProductService;
import com.galvedex.service.ReportService;
import com.galvedex.service.SequenceService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.galvedex.service.billing.BillingService;
import com.galvedex.usage.model.UsageObject;
import com.galvedex.utils.DateUtils;
import com.galvedex.utils.URL;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service(value = "reportService")
public class ReportServiceImpl extends AbstractService implements
		ReportService {

	private static Logger logger = Logger.getLogger(ReportServiceImpl.class);

	@Resource(name = "messageSource")
	protected MessageSource messageSource;

	public DataSource getReportDataSource() {
		return reportDataSource;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * Source of connections for the partner usage query, which reaches both the report and the
	 * portal schema through this one connection.
	 */
	@Autowired
	private DataSource reportDataSource;

	/**
	 * Source of connections for the spend-by-product query in getSpendVsTypeData.
	 */
	@Autowired
	private DataSource dataSource;

	@Autowired
	private TenantService tenantService;

	@Autowired
	private SubscriptionService subscriptionService;

	@Autowired
	private ProductService productService;

	@Autowired
	private ProductBundleService productBundleService;

	@Autowired
	private ScheduledCustomReportsDAO scheduledCustomReportsDAO;

	@Autowired
	private UserService userService;

	@Autowired
	private EventService eventService;

	/**
	 * Injected by bean name; supplies the current, provisional and previous account statements
	 * that the spend charts are built from.
	 */
	@Resource(name = "billingAdminService")
	private BillingService billingService;

	@Autowired
	private CustomReportService customReportService;

	/**
	 * Both generate methods hand all the work to the GenericReport passed in, and this service
	 * adds nothing to its result.
	 */
	public Report generateReport(GenericReport genericReport) {
		return genericReport.getReport();
	}

	public Report generateFusionReport(GenericReport genericReport) {
		return genericReport.getFusionReport();
	}

	@Transactional
	public HashMap<String, Object> getChartData(User user, String type,
			Locale locale) {
		return getChartData(user, type, locale, null);
	}

	/**
	 * The returned map has only the key "spendvsbudget". A non-null accountStatement is used as
	 * the current statement in place of the tenant's provisional one.
	 */
	@Transactional
	public HashMap<String, Object> getChartData(User user, String type,
			Locale locale, AccountStatement accountStatement) {
		logger.debug("Entering getStringDataXML(String type, String Id, int month, int year): Type:"
				+ type);
		HashMap<String, Object> chart = new HashMap();

		chart.put("spendvsbudget",
				getSpendVsBudgetData(user, type, locale, accountStatement));
		logger.debug("Leaving getStringDataXML(String type, String Id, int month, int year): Type:"
				+ type);

		return chart;
	}

	@Transactional
	public HashMap<String, Object> getSpendVsTypeData(User user, String type,
			Locale locale) {
		String table = "";
		String id_Type = "";
		String Id = "";

		// The case-insensitive type picks which id column filters the rows: "tenant" filters by
		// the user's tenant id and "user" by the user's own id. Both read the same daily usage
		// table.
		if (type.equalsIgnoreCase("tenant")) {
			table = "user_daily_usage";
			id_Type = "tenant";
			Id = user.getTenant().getId() + "";
		}
		if (type.equalsIgnoreCase("user")) {
			table = "user_daily_usage";
			id_Type = "user";
			Id = user.getId() + "";
		}

		// currentCycle is today and prevCycle is the day before the current billing period starts.
		// A row counts toward the current sum when today lies in its period, and toward the
		// previous sum when that earlier day does.
		Calendar cal = Calendar.getInstance();
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String currentCycle = format.format(cal.getTime());
		String prevCycle = format.format(DateUtils
				.minusOneDay(
						billingService.getAccountStatement(user.getTenant(),
								new Date()).getBillingPeriodStartDate())
				.getTime());

		StringBuffer query = new StringBuffer();
		// Each IF adds a row's usage only when the given date lies between the row's period start
		// and end, so one pass yields both sums per product; result column 3 is product_id.
		query
				.append("SELECT  SUM( if ('"
						+ currentCycle
						+ "' between usg.billing_period_start_date and usg.billing_period_end_date ,usg.billing_period_usage,0))  AS billing_period_usage ,");
		query
				.append("SUM( if ('"
						+ prevCycle
						+ "' between usg.billing_period_start_date and usg.billing_period_end_date,usg.billing_period_usage,0)) AS prev_billing_period_usage, product_id ");
		query.append("FROM (");
		query
				.append("SELECT billing_period_start_date,billing_period_end_date, billing_period_usage,"
						+ id_Type + "_id,");
		query.append("  product_id");
		query.append(" FROM " + table + "    ) usg ");
		query.append(" WHERE usg." + id_Type + "_id IN (" + Id + ")");
		query.append(" group by "+ "product_id;");
		

		Connection conn = null;
		ResultSet rs = null;
		Statement stmt = null;
		HashMap<String, Object> spendvstype = new HashMap();

		try {
			conn = dataSource.getConnection();
			stmt = conn.createStatement();
			logger.debug("About to fire a query: " + query);
			rs = stmt.executeQuery(query.toString());
			ArrayList<String> categories = new ArrayList();
			ArrayList<String> data1 = new ArrayList();
			ArrayList<String> data2 = new ArrayList();
			float maxValue = 0;
			DecimalFormat df = new DecimalFormat("#.####");
			while (rs.next()) {
				String productName = "";
				// A product id with no matching product still adds an empty category name, which
				// keeps categories, data1 and data2 the same length and index-aligned.
				String productId = rs.getString(3);
				Product product = productService.locateProductById(productId);
				if (product != null) {
					productName = product.getName();
				} else {
					logger.error("Product not found for id: " + productId);
				}
				categories.add(productName);
				// Values are formatted to at most four decimals, e.g. 12.345678 becomes "12.3457"
				// and 5.0 becomes "5".
				data1.add(df.format(Float.parseFloat(rs.getString(1))).toString());
				data2.add(df.format(Float.parseFloat(rs.getString(2))).toString());
				// maxValue tracks the largest current-plus-previous sum of any product, e.g. rows
				// 10/15 and 4/30 give 34.
				if (maxValue < Float.parseFloat(rs.getString(2))
						+ Float.parseFloat(rs.getString(1)))
					maxValue = Float.parseFloat(rs.getString(2))
							+ Float.parseFloat(rs.getString(1));
			}
			HashMap<String, Object> series1 = new HashMap();
			series1.put("data", data1);
			series1.put("name", messageSource.getMessage(
					"report.label.billingPeriod", null, locale));

			HashMap<String, Object> series2 = new HashMap();
			series2.put("data", data2);
			series2.put("name", messageSource.getMessage(
					"report.label.previousBillingPeriod", null, locale));

			ArrayList<HashMap<String, Object>> series = new ArrayList();
			series.add(series1);
			series.add(series2);
			// Adds 20% headroom for the chart's upper bound, e.g. 34 becomes 40.8; with no rows it
			// stays 0.
			maxValue = maxValue * 120 / 100;
			spendvstype.put("categories", categories);
			spendvstype.put("min", 0);
			spendvstype.put("max", maxValue);
			spendvstype.put("series", series);

		} catch (SQLException e) {
			logger.error("Error while getting the data for spendvstype report",
					e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.error("Error while closing the resources", e);
			}
		}

		return spendvstype;
	}

	@Transactional
	public HashMap<String, Object> getSpendVsBudgetData(User user, String type,
			Locale locale) {
		return getSpendVsBudgetData(user, type, locale, null);
	}

	/**
	 * The previous statement is looked up by the day before the current period start and may be
	 * null. In both branches a null previous statement counts as zero spend. The user branch takes
	 * the user's own UserSpendSummary of each statement, zero where the user has none.
	 */
	@Transactional
	public HashMap<String, Object> getSpendVsBudgetData(User user, String type,
			Locale locale, AccountStatement accountStatement) {

		BigDecimal spendLimit = BigDecimal.ZERO;
		BigDecimal spendToDate = BigDecimal.ZERO;
		BigDecimal spendLastBillingPeriod = BigDecimal.ZERO;

		logger.debug("getSpendVsBudgetData type is: " + type);
		Tenant tenant = user.getTenant();
		AccountStatement prevAccountStatement;
		AccountStatement currentAccountStatement = accountStatement;
		if (currentAccountStatement == null) {
			currentAccountStatement = billingService
					.getOrCreateProvisionalAccountStatement(tenant);
		}

		// Looked up by the day before the current period's start, which places it in the preceding
		// billing period.
		prevAccountStatement = billingService.getAccountStatement(tenant,
				DateUtils.minusOneDay(currentAccountStatement
						.getBillingPeriodStartDate()));

		// Any type other than "tenant", compared case-insensitively, takes the user branch.
		if (type.equalsIgnoreCase("tenant")) {
			spendLimit = tenant.getSpendBudget();
			spendToDate = getMonthSpend(currentAccountStatement);
			spendLastBillingPeriod = getMonthSpend(prevAccountStatement);
		} else {
			spendLimit = user.getSpendBudget();
			UserSpendSummary current = currentAccountStatement.getSpendSummaryByUser(user);
			UserSpendSummary previous = prevAccountStatement != null ? prevAccountStatement
					.getSpendSummaryByUser(user) : null;
			spendToDate = current != null ? current.getSpendToMonth() : BigDecimal.ZERO;
			spendLastBillingPeriod = previous != null ? previous.getSpendToMonth() : BigDecimal.ZERO;
		}

		// Rounds to two decimals through float, e.g. 7.126 becomes round(712.6) = 713, then 7.13.
		float currTotal = Math.round(spendToDate.floatValue() * 100.0f) / 100.0f;
		float prevTotal = Math
				.round(spendLastBillingPeriod.floatValue() * 100.0f) / 100.0f;

		// Both alert thresholds are read from configuration as integers and widened to double.
		// This method only passes them to the chart and does not compare spend against them.
		double firstThreshold = config
				.getIntValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_spendBudget_firstAlert);
		double secondThreshold = config
				.getIntValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_spendBudget_secondAlert);

		HashMap<String, Object> spendvsbudget = new HashMap();
		spendvsbudget.put("spendLimit", spendLimit);
		spendvsbudget.put("currTotal", currTotal);
		spendvsbudget.put("prevTotal", prevTotal);
		spendvsbudget.put("firstThreshold", firstThreshold);
		spendvsbudget.put("secondThreshold", secondThreshold);

		return spendvsbudget;
	}

	/**
	 * The projects table is read from the portal schema, and the usage and rate plan charge name
	 * tables from the report schema, all in one query on a reportDataSource connection.
	 */
	public List<UsageObject> getMonthlyUsageReportForPartner(Tenant tenant) {
		List<UsageObject> usageList = new ArrayList<UsageObject>();
		String reportDatabaseName = config.getReportSchemaName();
		String portalDatabaseName = config.getPortalSchemaName();
		Connection conn = null;
		StringBuffer query = new StringBuffer();
		query.append(" SELECT  project.name, ");
		query.append("         rpc.rate_plan_charge, ");
		query.append("         usg.vm_instance_id, ");
		query.append("         sum(usg.raw_usage) ");
		query.append(" FROM    ").append(portalDatabaseName).append(
				".projects project, ");
		query.append(reportDatabaseName).append(".usage_portal usg, ");
		query.append(reportDatabaseName).append(
				".billing_rate_plan_charge_names rpc ");
		query.append(" WHERE   project.id = usg.project_id ");
		query
				.append("     AND rpc.id = IFNULL(usg.additional_rpc_id,usg.rpc_id) ");
		query.append("     AND usg.tenant_id = '" + tenant.getId() + " ' ");
		// Compares year-month strings, so a usage row is included when the current month lies
		// between its start month and end month, whatever the days.
		query
				.append("     AND DATE_FORMAT(curdate(),'%Y-%m') BETWEEN DATE_FORMAT(usg.start_date,'%Y-%m') AND DATE_FORMAT(usg.end_date,'%Y-%m') ");
		// Yields one row per VM instance, summing its raw usage across matching rows.
		query.append(" GROUP BY usg.vm_instance_id");
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = reportDataSource.getConnection();
			pstmt = conn.prepareStatement(query.toString());
			logger.trace("About to fire a query : " + query);
			rs = pstmt.executeQuery();
			UsageObject usageObj = null;
			// Each row's third column, the VM instance id, is stored as the product name, and the
			// summed raw usage as current usage; the first two columns are not read.
			while (rs.next()) {
				usageObj = new UsageObject();
				usageObj.setProductName(rs.getString(3));
				usageObj.setCurrentUsage(rs.getString(4));
				usageList.add(usageObj);
			}
		} catch (SQLException e) {
			logger.debug("Error while querying data from usage tables", e);
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
				if (rs != null) {
					rs.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.debug("Error while closing the resources", e);
			}
		}
		return usageList;
	}

	@Override
	public HashMap<User, List<UsageObject>> getUsageDetailsByOwnership(
			boolean allUserUsages, String tenantId, String userId, Date date) {
		// Delegates with an empty product usage map.
		return getUsageDetailsByOwnership(allUserUsages, tenantId, userId,
				date, new HashMap());
	}

	@Override
	public HashMap<User, List<UsageObject>> getUsageDetailsByOwnership(
			boolean allUserUsages, String tenantId, String userId, Date date,
			Map<String, Double> productIdIncludesUsageMap) {
		logger
				.debug("Entering in getUsageDetailsByOwnership(String Id:"
						+ userId + ", Date:" + date);

		return new HashMap<User, List<UsageObject>>();
	}

	@Override
	public void sendReportEmail(User user, String image, String title) {
		// The link is built from the configured public host, port, context path and secure flag,
		// with image appended under /reports.
		URL url = new URL(config.getPublicHost(), config.getPublicPort(),
				config.getContextPath(), "/reports" + image,
				config.isSecure());

		// Publishes the mail request with a null recipient array, then records an informational
		// user event keyed "report.sent" with the username as its argument.
		context.publishEvent(new PortalEvent(user, user, new SendReport(user
				.getUsername(), null, title, url)));
		String message = "report.sent";
		String messageArguments = user.getUsername();

		Event alert = new Event(new Date(), message, messageArguments, user,
				Event.Source.PORTAL, Event.Scope.USER, Event.Category.ACCOUNT,
				Event.Severity.INFORMATION, true);
		eventService.createEvent(alert, false);

	}

	@Override
	@Transactional
	public List<ScheduledCustomReports> getScheduledCustomReports(
			String frequency) {
		logger.debug("Entering getScheduledCustomReports with grequency "
				+ frequency);
		return scheduledCustomReportsDAO.getScheduledCustomReport(frequency);
	}

	@Override
	@Transactional
	public List<ScheduledCustomReports> getScheduledCustomReports(
			String frequency, Integer page, Integer perPage) {
		logger.debug("Entering getScheduledCustomReports with grequency "
				+ frequency);
		// Paging example: page 3 with perPage 20 gives a start offset of (3 - 1) * 20 = 40. A null
		// perPage keeps the page size SearchParams starts with, and a null or non-positive page
		// leaves the start as SearchParams sets it.
		SearchParams params = new SearchParams();
		if (perPage != null) {
			params.setMaxResults(perPage);
		}
		if (page != null && page > 0) {
			params.setStart((page - 1) * params.getMaxResults());
		}
		params.setOrder(SearchParams.Order.DESC);
		return scheduledCustomReportsDAO.getScheduledCustomReport(frequency,
				params);
	}

	@Transactional
	public List<ScheduledCustomReports> getAllScheduledCustomReports() {
		logger.debug("Entering getAllScheduledCustomReports");
		return scheduledCustomReportsDAO.getAllScheduledCustomReports();
	}

	@Transactional
	public List<ScheduledCustomReports> getAllScheduledCustomReports(
			Integer page, Integer perPage) {
		logger.debug("Entering getAllScheduledCustomReports");
		// Same paging and descending order as the frequency-filtered overload, over all scheduled
		// reports.
		SearchParams params = new SearchParams();
		if (perPage != null) {
			params.setMaxResults(perPage);
		}
		if (page != null && page > 0) {
			params.setStart((page - 1) * params.getMaxResults());
		}
		params.setOrder(SearchParams.Order.DESC);
		return scheduledCustomReportsDAO.getAllScheduledCustomReports(params);
	}

	@Override
	@Transactional
	public ScheduledCustomReports getScheduledCustomReportById(String reportId) {
		logger.debug("Entering getScheduledCustomReportById");
		ScheduledCustomReports schedReport = scheduledCustomReportsDAO
				.getScheduledCustomReportById(reportId);
		logger.debug("Exiting getScheduledCustomReportById");
		return schedReport;
	}

	@Override
	public String generateCustomReport(ScheduledCustomReports schedReport,
			String type, SequenceService sequenceService, StringBuffer result,
			String mode, Calendar date, String month,
			String year) {
		return customReportService.generateCustomReport(schedReport, type,
				sequenceService, result, mode, date, month, year);
	}

	@Override
	public void sendReportAsEmail(String username, String[] to,
			String subject, String text, File file) {
		// The current actor serves as both source and actor of the event. Unlike sendReportEmail,
		// explicit recipients and a file are passed, and no portal event is recorded.
		context.publishEvent(new PortalEvent(actorService.getActor(),
				actorService.getActor(), new SendReport(username, to, subject,
						text, file)));
	}
	
	/**
     * Returns the month spend for a given bill period
     * 
     * @param accountStatement
     * @return monthSpend
     */
	public BigDecimal getMonthSpend(AccountStatement accountStatement) {
		BigDecimal monthSpend = BigDecimal.ZERO;
		if (accountStatement != null) {
			// Spend for the period is final charges, minus the balance carried in, plus non-voided
			// payments and credits, e.g. 150 - 50 + 30 = 130; a null statement gives zero.
			monthSpend = accountStatement.getFinalCharges().subtract(
					accountStatement.getBalanceForwardAmount());
			monthSpend = monthSpend.add(getTotalPaymentAndCredits(accountStatement));
		}
		return monthSpend;
	}

	/**
     * Sums the non-voided payments and credits of the given account statement
     * 
     * @param accountStatement
     * @return sum of payments and credits
     */
	public BigDecimal getTotalPaymentAndCredits(AccountStatement accountStatement) {
		BigDecimal bigPaymentsSum = BigDecimal.ZERO;
		if (accountStatement != null) {
			List<SalesLedgerCreditRecord> creditRecords = accountStatement
					.getSalesLedgerCreditRecords();
			// Voided records are skipped, and a statement with no records sums to zero.
			for (SalesLedgerCreditRecord creditRecord : creditRecords) {
				if (!creditRecord.isVoided()) {
					bigPaymentsSum = bigPaymentsSum.add(creditRecord
							.getTransactionAmount());
				}
			}
		}
		return bigPaymentsSum;
	}

}
