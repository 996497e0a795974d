/*
 * Builds a top-ten customer chart for one billing month. Each report method reads "month" and
 * "year" from the params and localizes the title and axis labels through the MessageSource. Both
 * run the same aggregation over account statements, tenants and currency values, then store the
 * rows as JSON escaped for JavaScript. getReport produces a category list plus one data series,
 * while getFusionReport produces a list of label/value maps. Both methods overwrite the
 * attributes, title and data of the same Report object. SQL errors are logged and leave the data
 * empty rather than failing the call.
 */
package com.galvedex.reports;

import com.galvedex.model.Report;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.reports.GenericReport;
import com.galvedex.utils.JSONUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;

public class CustomerRankReport implements GenericReport
{
	private static Logger logger = Logger.getLogger(CustomerRankReport.class);
	private DataSource reportDataSource;
	/**
	 * A single Report per instance; the constructor stores its params, and every report call
	 * overwrites the rest of its content.
	 */
	private  Report report = new Report();
	private Configuration config ;
	private MessageSource messageSource =null;
	/**
	 * Used for messages and month formatting; it stays the platform default unless the
	 * five-argument constructor supplies one.
	 */
	private Locale locale = Locale.getDefault();
	
	/**
	 * Sets neither messageSource nor locale, while both report methods read messageSource.
	 */
	@Deprecated
	public CustomerRankReport(Map<String, Object> params, DataSource reportDataSource, Configuration config)
	{
		report.setParams(params);
		this.reportDataSource = reportDataSource;
		this.config =config;
	}
	public CustomerRankReport(Map<String, Object> params, DataSource reportDataSource, Configuration config, Locale locale, MessageSource messageSource)
	{
		report.setParams(params);
		this.reportDataSource = reportDataSource;
		this.config =config;
		this.locale=locale;
		this.messageSource=messageSource;
	}
	
	@Override
	public Report getReport()
	{
		Map<String,String > attributes = new HashMap<String,String >();
		
		attributes.put("xAxisTitle",messageSource.getMessage("core.report.customerrank.chart.x.axis.name", null, locale));
		attributes.put("yAxisTitle",messageSource.getMessage("core.report.customerrank.chart.y.axis.name", null, locale));
		attributes.put("inverted","true");
		attributes.put("width","819");
		attributes.put("height","383");
		attributes.put("chartId","PortalChart");
		attributes.put("allowDecimals", "false");
		attributes.put("useXLabelformater", "true");
		
		report.setAttributes(attributes);
		
		report.setTitle(messageSource.getMessage("core.report.customerrank.title", null, locale));
		
		// Month is 1-based in the params, so month "3" becomes Calendar index 2, the first day of
		// that month. A missing key or non-numeric value throws before any query runs.
		String month = report.getParams().get("month").toString();
		String year = report.getParams().get("year").toString();
		Calendar cal = new GregorianCalendar(Integer.parseInt(year), Integer
				.parseInt(month) - 1, 1);
		DateFormat dispalyFormat = new SimpleDateFormat(messageSource.getMessage("short.month.year.format", null, locale), locale);
		// The title becomes the localized title, a comma, and the month formatted with the
		// localized short month-year pattern.
		report.setTitle(report.getTitle() + ", "+ dispalyFormat.format(cal.getTime()));
		
		String portalDatabaseName = config.getPortalSchemaName();
		
		StringBuffer query = new StringBuffer();
		// Each tenant's total is the sum over its statements of (final_charges + credits) times
		// its currency's conversion factor. Statements 100 + (-10) and 50 + 0 with factor 2 give
		// 280. Tenants are ranked highest first and capped at 10.
		query.append(" SELECT  t.id, t.name, sum((a.final_charges + a.credits) * cv.conversion_factor) total");
		// The schema name is concatenated into the SQL text to qualify each table; only month and
		// year are bound parameters.
		query.append(" FROM ").append(portalDatabaseName).append(".account_statements a, ").append(portalDatabaseName).append(".tenants t, ").append(portalDatabaseName).append(".currency_value cv ");
		query.append(" WHERE  t.id = a.tenant_id ");
		query.append(" AND    t.currency = cv.id ");
		query.append(" AND    MONTH(a.billing_period_start_date)  =  ?  AND YEAR(a.billing_period_start_date) = ? ");
		query.append(" GROUP BY t.id ");
		query.append(" ORDER BY total desc  ");
		query.append(" LIMIT 10 ;");
		
		logger.debug("Firing query:" + query.toString());
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ArrayList<String> data1 = new ArrayList<String>();
		ArrayList<String> categories = new ArrayList<String>();
		try {	
			conn = reportDataSource.getConnection();
		    pstmt = conn.prepareStatement(query.toString());
		    // Month and year are bound as the same strings parsed above, so the filter matches the
		    // month shown in the title.
		    pstmt.setString(1, month);
		    pstmt.setString(2, year);
		    logger.trace("About to fire a query: " + query);
		    rs = pstmt.executeQuery();
			// Column 2, the tenant name, becomes a category and column 3, the total, the matching
			// data point. Both are kept as strings in rank order.
			while(rs.next()){
				categories.add(rs.getString(2));
				data1.add(rs.getString(3));
			}        	        	        	        	
		} catch (SQLException e) {
			logger.error("Error while generating XML for fusion charts.", e);
		}finally{
		      // Closes result set, statement and connection in that order, skipping any that were
		      // never opened.
		      try {
		    	  if (rs != null) {
		    		  rs.close();
		    	  }
		    	  if (pstmt != null) {
		    		  pstmt.close();
		    	  }
		    	  if (conn != null) {
		    		  conn.close();
		    	  }
		      } catch (SQLException e) {
		    	  logger.debug("Error while closing the resources", e);
		      }
	    }

		// Produces {"series":[{"data":[...]}],"categories":[...]}, where data index i belongs to
		// category i.
		HashMap<String,Object> series1 = new HashMap<String,Object>();
		series1.put("data", data1);
		ArrayList<HashMap<String,Object>> series = new ArrayList<HashMap<String,Object>>();
		series.add(series1);

		HashMap<String,Object> chartData= new HashMap<String, Object>();
		chartData.put("series", series);
		chartData.put("categories", categories);

		try {
			// If serialization fails, data keeps whatever an earlier call on this instance stored.
			report.setData(StringEscapeUtils.escapeJavaScript(JSONUtils.toJSONString(chartData)));
		} catch (IOException e) {
			logger.error("Exception occurred while converting chartdata to json",e);
			
		}
		
		return report;
	}
	
	/**
	 * Uses the same query and title as getReport but omits allowDecimals, and emits one map per
	 * tenant instead of parallel lists.
	 */
	@Override
	public Report getFusionReport()
	{
		Map<String,String > attributes = new HashMap<String,String >();

		attributes.put("xAxisTitle",messageSource.getMessage("core.report.customerrank.chart.x.axis.name", null, locale));
		attributes.put("yAxisTitle",messageSource.getMessage("core.report.customerrank.chart.y.axis.name", null, locale));
		attributes.put("inverted","true");
		attributes.put("width","819");
		attributes.put("height","383");
		attributes.put("chartId","PortalChart");
		attributes.put("useXLabelformater", "true");

		report.setAttributes(attributes);

		report.setTitle(messageSource.getMessage("core.report.customerrank.title", null, locale));

		String month = report.getParams().get("month").toString();
		String year = report.getParams().get("year").toString();
		Calendar cal = new GregorianCalendar(Integer.parseInt(year), Integer.parseInt(month) - 1, 1);
		DateFormat dispalyFormat = new SimpleDateFormat(messageSource.getMessage("short.month.year.format", null, locale), locale);
		report.setTitle(report.getTitle() + ", "+ dispalyFormat.format(cal.getTime()));

		
		String portalDatabaseName = config.getPortalSchemaName();

		StringBuffer query = new StringBuffer();
		query.append(" SELECT  t.id, t.name, sum((a.final_charges + a.credits) * cv.conversion_factor) total");
		query.append(" FROM ").append(portalDatabaseName).append(".account_statements a, ").append(portalDatabaseName).append(".tenants t, ").append(portalDatabaseName).append(".currency_value cv ");
		query.append(" WHERE  t.id = a.tenant_id ");
		query.append(" AND    t.currency = cv.id ");
		query.append(" AND    MONTH(a.billing_period_start_date)  =  ?  AND YEAR(a.billing_period_start_date) = ? ");
		query.append(" GROUP BY t.id ");
		query.append(" ORDER BY total desc  ");
		query.append(" LIMIT 10 ;");

		logger.debug("Firing query:" + query.toString());

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ArrayList<Object> datalist = new ArrayList<Object>();
		
		try {	
			conn = reportDataSource.getConnection();
		    pstmt = conn.prepareStatement(query.toString());
		    pstmt.setString(1, month);
		    pstmt.setString(2, year);
		    logger.trace("About to fire a query: " + query);
		    rs = pstmt.executeQuery();
			while(rs.next()){
				HashMap<String,String> catData = new HashMap<String, String>();
				// A row named "Tenant A" with total "280" becomes {"value":"280","label":"Tenant
				// A"}.
				catData.put("value", rs.getString(3));
				catData.put("label", rs.getString(2));
				datalist.add(catData);
			}        	        	        	        	
		} catch (SQLException e) {
			logger.error("Error while generating XML for fusion charts.", e);
		}finally{
		      try {
		    	  if (rs != null) {
		    		  rs.close();
		    	  }
		    	  if (pstmt != null) {
		    		  pstmt.close();
		    	  }
		    	  if (conn != null) {
		    		  conn.close();
		    	  }
		      } catch (SQLException e) {
		    	  logger.debug("Error while closing the resources", e);
		      }
	    }
		try {
			// The list is serialized and escaped for JavaScript the same way getReport does it,
			// and the same JSON failure leaves earlier data in place.
			report.setData(StringEscapeUtils.escapeJavaScript(JSONUtils.toJSONString(datalist)));
		} catch (IOException e) {
			logger.error("Exception occurred while converting chartdata to json",e);
			
		}
		return report;
	}
}
