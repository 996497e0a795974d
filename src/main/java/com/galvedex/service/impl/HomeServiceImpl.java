/*
 * Builds the dashboard HomeObject for a tenant or a single user by running usage and spend queries
 * against the report database. getHomeObject borrows one JDBC connection from reportDataSource,
 * walks the configured dashboard mapping of area to product code, and hands each product's usage
 * query to addUsageToHomeObject, which stores an AreaStat under that area. Account admins get
 * tenant-wide sums from tenant_usage; other users get their own sums from user_usage plus a spend
 * total set by getSpendSummary. Both helpers need the connection that getHomeObject closes in its
 * finally block. getUserHomeObjectList returns a list holding one empty map.
 */
package com.galvedex.service.impl;

import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.galvedex.model.HomeObject;
import com.galvedex.model.Product;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.service.HomeService;
import com.galvedex.service.ProductService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This class is responsible for showing dashboard data.
 */
@Service("homeService")
public class HomeServiceImpl extends AbstractService implements HomeService {
	private static Logger logger = Logger.getLogger(HomeServiceImpl.class);

	@Autowired
	private DataSource reportDataSource;

	@Autowired
	ProductService productService;

	@Autowired
	ConnectorManagementService connectorManagementService;

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.galvedex.service.HomeService#getUserHomeObjectList(com.galvedex.model.Tenant
	 * , com.galvedex.model.User)
	 */
	public List<HashMap<String, String>> getUserHomeObjectList(Tenant tenant, User user) {

		// The tenant and user arguments are not read; callers always get a one-element list whose
		// map is empty.
		List<HashMap<String, String>> filterList = new ArrayList<HashMap<String, String>>();

		LinkedHashMap<String, String> valueHash = new LinkedHashMap<String, String>();
		filterList.add(valueHash);
		return filterList;
	}

	/**
	 * Gets all data related to this tenant from report database.
	 *
	 * @param tenant
	 *            tenant is logged in
	 * @return HomeObject object to initialized on front end
	 */
	public HomeObject getHomeObject(Tenant tenant, User user, Date date) {
		logger.debug("###getHomeObject method  in HomeServiceImp starting...");

		// Used as the decimal places for MySQL FORMAT below, so a sum of 1234.5 becomes
		// "1,234.5000", and REPLACE then strips the comma to give "1234.5000".
		int fractionalpartlength = 4;
		Connection conn = null;

		HomeObject homeObject = new HomeObject();

		try {
			// Every query in both branches runs on this one connection, which is closed only in
			// the finally block.
			conn = reportDataSource.getConnection();

			String homeObjectFilterId = null;

			logger.debug("Getting Dashboard data for Master User");

			// Both branches overwrite this; it only holds a value here so it exists outside them.
			String dateConstraint = "";

			// If a user has account admin privilege, we fetch the usages for the
			// tenant.
			// If a tenant has only the minimal user privileges, we fetch the
			// usages for him.
			if (userHasAccountAdminPrivilege(user)) {
				// The tenant id string is bound to the single placeholder by addUsageToHomeObject,
				// so every usage query must contain exactly one "?".
				homeObjectFilterId = tenant.getId().toString();

				// show dashboard data for a particular date
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				// The date and both billing period columns are compared as yyyy-MM-dd text, so a
				// row matches when the date falls inside its period, both ends included.
				String strDate = format.format(date);
				dateConstraint = " AND '" + strDate
						+ "' BETWEEN DATE_FORMAT(billing_period_start_date,'%Y-%m-%d') AND DATE_FORMAT(billing_period_end_date,'%Y-%m-%d'); ";

				// get usage fact stats to display in the dashboard
				for (Map.Entry<String, String> areaAndCode : config.getDashboardStatsMapping()
						.entrySet()) {

					// The value is a product code and the key is the dashboard area, which becomes
					// the key in the AreaStat map.
					String code = areaAndCode.getValue();
					// if product code is not configured, ignore and continue
					if (code == null || code.equals(""))
						continue;

					Product product = productService.locateProductByCode(code);
					// The product id and date condition are joined into the SQL text; only the
					// tenant id is bound as a parameter.
					String sql = "SELECT REPLACE(FORMAT(sum(usage_to_date)," + fractionalpartlength
							+ "),\",\",\"\") usage_to_date, usage_units" + " FROM tenant_usage"
							+ " WHERE tenant_id=? AND product_id  = " + product.getId()
							+ dateConstraint;
					// A second mapping entry for the same area replaces the earlier AreaStat.
					addUsageToHomeObject(conn, homeObject, sql, homeObjectFilterId,
							areaAndCode.getKey(), product);
				}
			} else {
				// Non-admin users see only rows recorded against their own user id.
				homeObjectFilterId = user.getId().toString();

				// show dashboard data for a particular date
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				String strDate = format.format(date);
				dateConstraint = " AND '" + strDate
						+ "' BETWEEN DATE_FORMAT(billing_period_start_date,'%Y-%m-%d') AND DATE_FORMAT(billing_period_end_date,'%Y-%m-%d'); ";

				// get usage fact stats to display in the dashboard
				for (Map.Entry<String, String> areaAndCode : config.getDashboardStatsMapping()
						.entrySet()) {

					String code = areaAndCode.getValue();

					// Unlike the admin branch this skips only the usage query, so the spend query
					// below still runs for entries with no product code.
					if (code != null && !code.equals("")) {
						Product product = productService.locateProductByCode(code);

						String sql = "SELECT REPLACE(FORMAT(sum(usage_to_date),"
								+ fractionalpartlength + "),\",\",\"\") usage_to_date, usage_units"
								+ " FROM user_usage" + " WHERE user_id=? AND product_id  = "
								+ product.getId() + dateConstraint;
						addUsageToHomeObject(conn, homeObject, sql, homeObjectFilterId,
								areaAndCode.getKey(), product);
					}

					// The spend query does not depend on the entry, so it runs once per mapping
					// entry and each run sets the same total; with an empty mapping it never runs.
					String spendSummary = "SELECT sum(spend_to_date) spend_to_date FROM user_usage WHERE user_id=?"
							+ dateConstraint;
					getSpendSummary(conn, homeObject, spendSummary, homeObjectFilterId);
				}
			}

			// Any exception from here or above, including NumberFormatException for a non-numeric
			// count, is caught below and only logged, so the caller still gets the partly filled
			// object.
			int allocatedInstances = Integer.parseInt(homeObject.getRunningInstances())
					+ Integer.parseInt(homeObject.getStoppedInstances());
			homeObject.setInstances(Integer.toString(allocatedInstances));
		} catch (Exception e) {
			logger.error("Error found ... ", e);
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				logger.error(e);
			}
		}
		logger.debug("###getHomeObject method end");
		return homeObject;
	}

	/*
	 * Sets Spend Summary to HomeObject
	 */
	private void getSpendSummary(Connection conn, HomeObject homeObject, String queryString,
			String id) {

		// The query must have at most one placeholder, which receives id; the sum ends up on
		// homeObject.
		logger.debug("###getSpendSummary method starting ");
		logger.trace("Spend Sumary Query :" + queryString);

		try {
			// An empty query string skips the database but still falls through to the "0.0"
			// default.
			if (!"".equals(queryString)) {
				PreparedStatement pstmt = conn.prepareStatement(queryString);
				try {

				if (id != null && id != "")
					pstmt.setString(1, id);

				ResultSet rs = pstmt.executeQuery();
				// SUM yields a single row; on no matching rows it is NULL, so getString returns
				// null.
				while (rs.next()) {
					String spend_to_date = rs.getString("spend_to_date");
					homeObject.setSpendSummary(spend_to_date);
				}
				} finally {
					pstmt.close();
				}
			}
		} catch (SQLException e) {
			logger.error("Error found ... ", e);
		}
		// Covers a NULL sum, a failed query and an empty query string, so the dashboard always
		// shows a number.
		if (homeObject.getSpendSummary() == null)
			homeObject.setSpendSummary("0.0");

		logger.debug("###getSpendSummary method end ");
	}

	/*
	 * Adds usage to HomeObject.
	 */
	private void addUsageToHomeObject(Connection conn, HomeObject homeObject, String queryString,
			String homeObjectFilterId, String locationOnDashBoard, Product product) {

		logger.debug("###addUsageToHomeObject method starting ");
		// The AreaStat is created before querying so it is still stored under its area when the
		// query fails or returns no rows.
		HomeObject.AreaStat areaStat = homeObject.createAreaStat(product.getName());

		try {
			if (!"".equals(queryString)) {
				PreparedStatement pstmt = conn.prepareStatement(queryString);
				try {

				if (homeObjectFilterId != null && homeObjectFilterId != "")
					pstmt.setString(1, homeObjectFilterId);

				ResultSet rs = pstmt.executeQuery();
				while (rs.next()) {
					String usage_to_date = rs.getString("usage_to_date");
					// A NULL sum, meaning no matching usage rows, leaves whatever usage
					// createAreaStat started with.
					if (usage_to_date != null) {
						areaStat.setUsage(usage_to_date.toString());
					}
				}
				} finally {
					pstmt.close();
				}
			}
		} catch (SQLException e) {
			logger.error("Error found ... ", e);
		}
		// The unit comes from the product's unit of measure, not from the usage_units column the
		// query selects.
		areaStat.setUsageUnit(product.getUom());

		// Keyed by dashboard area, so a later product mapped to the same area overwrites this one.
		homeObject.getAreaStatMap().put(locationOnDashBoard, areaStat);

		logger.trace("usage for "
				+ product.getCode()
				+ " is "
				+ homeObject.getAreaStatMap().get(locationOnDashBoard).getUsage()
				+ " "
				+ homeObject.getAreaStatMap().get(locationOnDashBoard).getUsageUnit());
		logger.debug("###addUsageToHomeObject method end ");
	}
}
