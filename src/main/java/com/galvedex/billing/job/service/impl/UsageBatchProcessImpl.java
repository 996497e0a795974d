/*
 * Runs one batch of usage collection for a service instance. It pulls raw usage from a collector
 * starting at the stored marker and keeps only records for found, non-operations users whose
 * tenant id is set and not 1. It then maps them to subscriptions, mediates them into product usage
 * and writes that. Finally it saves the raw records and advances the marker to the collector's
 * last marker. preProcess and postProcess bracket batches by calling the writer, the mediation
 * policy and the subscription handler in the same order. Every failing stage is rethrown as a
 * UsageException whose message holds the stack trace.
 */
package com.galvedex.billing.job.service.impl;

import com.pelvaro.cpbm.platform.model.ProductUsageData;
import com.pelvaro.cpbm.platform.model.UsageData;
import com.pelvaro.cpbm.platform.model.UsageResultSet;
import com.pelvaro.cpbm.platform.spi.TenantBasedUsageCollector;
import com.pelvaro.cpbm.platform.spi.UsageCollector;
import com.galvedex.billing.job.service.UsageBatchProcess;
import com.galvedex.internal.service.UsageService;
import com.galvedex.model.ServiceInstanceUsageMarker;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.service.MediationStrategy;
import com.galvedex.service.SubscriptionHandler;
import com.galvedex.service.TenantService;
import com.galvedex.service.UsageWriter;
import com.galvedex.service.UserService;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.exceptions.UsageException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Usage Batch Process Implementation of {@link UsageBatchProcess}.
 */

@SuppressWarnings("deprecation")
@Service("usageBatchProcess")
public class UsageBatchProcessImpl implements UsageBatchProcess {

    private final Logger logger = Logger.getLogger(UsageBatchProcessImpl.class);
    @Autowired
    private MediationStrategy mediationPolicy;
    @Autowired
    private UsageWriter usageWriter;
    @Autowired
    private UsageService usageService;
    @Autowired
    private SubscriptionHandler subscriptionHandler;
    @Autowired
    private TenantService tenantService;
    @Autowired
    private BillingAdminService billingAdminService;
    @Autowired
    private UserService userService;

    @Override
    public void preProcess() {
        usageWriter.preProcess();
        mediationPolicy.preProcess();
        subscriptionHandler.preProcess();
    }

    @Override
    public void postProcess() {
        usageWriter.postProcess();
        mediationPolicy.postProcess();
        subscriptionHandler.postProcess();
    }

    /**
     * Returns null without saving anything or moving the marker when no result set is produced,
     * for example when collector is null and so matches neither branch.
     */
    @Override
    @Transactional
    public UsageResultSet processUsageBatch(UsageCollector collector, Tenant tenant, ServiceInstanceUsageMarker usageMarker,
            Date collectTime, String serviceInstanceId, String action) throws UsageException {
        logger.debug("Entering processUsageBatch");
        // An id above zero means the marker is already stored; the fresh copy is the one
        // updateMarker changes at the end, while a marker with id 0 or less is used as passed.
        if (usageMarker.getId() > 0) {
            // Reload the persisted usage marker before it is updated
            usageMarker = usageService.getMarker(usageMarker.getId());
        }
        
        // Reloads the tenant by UUID so the collector and statement lookup see its current state;
        // a null tenant stays null.
        if (tenant != null) {
        	tenant = tenantService.get(tenant.getUuid());
        }
        
        String marker = usageMarker.getMarker();

        List<UsageData> usages = new ArrayList<UsageData>();
        UsageResultSet usageResultSet = null;

        // One buffer serves every error path; each path prints, closes the writer and throws right
        // away, so only one trace ever lands in it.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        logger.debug("### Starting collection for the batch .. Marker: " + marker + "; Service Instance: "
                + serviceInstanceId + "; Tenant: " + tenant);
        try {

            // Tenant-based collection needs a tenant; with a null tenant the collector is tried as
            // a plain UsageCollector instead.
            if (collector instanceof TenantBasedUsageCollector && tenant != null) {
                logger.debug("This is a tenant based usage collector");
                // Falls back to collectTime when the provisional statement or its start date is
                // missing, logging an error rather than failing the batch.
                if ("inventory".equals(action)) {
                    // For inventory, send the billing period start date instead of the end date
                    Date inventoryDate = null;
                    AccountStatement currentStatement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);
                    if (currentStatement != null && currentStatement.getBillingPeriodStartDate() != null) {
                        inventoryDate = currentStatement.getBillingPeriodStartDate();
                    } else {
                        logger.error("### not able to get billing period start date for tenant " + tenant + " calling inventory for " + collectTime + " instead");
                        inventoryDate = collectTime;
                    }
                    usageResultSet = ((TenantBasedUsageCollector) collector).inventory(tenant, marker, inventoryDate);
                } else {
                    usageResultSet = ((TenantBasedUsageCollector) collector).collect(tenant, marker, collectTime);
                }
            } else if (collector instanceof UsageCollector) {
                logger.debug("This is a regular full on usage collector");
                usageResultSet = collector.collect(marker, collectTime);
            }

            if (null == usageResultSet) {
                return null;
            }
            List<UsageData> usageDataList = usageResultSet.getUsageDataList();
            // The returned last marker replaces the starting one even when the data list is null,
            // and it is the value stored at the end.
            marker = usageResultSet.getLastMarker();
            if (usageDataList != null) {
                for (UsageData usage : usageDataList) {
                	User user = null;
                	// Records without a user id, or whose user is not found, are skipped with only
                	// a debug log.
                	if(usage.getUserId()!= null) {
                	    user = userService.getUserByParam("id", usage.getUserId(), true);
	                	if(user==null) {
	                		logger.debug("### No User Found with user_id  "+ usage.getUserId());
	                	}else
	                	  if (usage.getTenantId() != null && (!usage.getTenantId().equals(1L)) && usage.getUserId() != null
                                && usage.getType() != null && user != null) {
                            // Reached only when the tenant id is set and not 1 and the type is
                            // set; e.g. a record for tenant 1 never gets here.
                            if (!user.getProfile().isOperationsProfile()) {//Generate Usage only for Non-Ops Users
                                usages.add(usage);
                            }
	                	}
                    } else {
                		logger.debug("### User Id null so continuing. ");
                	}
                }
            }
        } catch (Exception e) {
            // Any collection failure, including one from the filtering loop, becomes a
            // UsageException carrying the full stack trace text.
            logger.error("Error in Collection Service for instance " + serviceInstanceId + "\n" + e);
            e.printStackTrace(pw);
            pw.close();
            throw new UsageException(sw.toString());
        }

        logger.debug("### Done with collection. Starting subscriptionHandler/mediation for the batch. LastMarker: "
                + marker);
        Map<UsageData, List<ProductUsageData>> productUsageDataList = null;
        // With no usable records, mapping, mediation and writing are skipped, but the marker is
        // still advanced below.
        if (!usages.isEmpty()) {
            try {
                logger.debug("### Starting subscription handler for the batch");
                // The same list is mapped first and then passed to mediate.
                subscriptionHandler.map(usages);
                logger.debug("### Done with subscription handler. Starting mediation for the batch");
                productUsageDataList = mediationPolicy.mediate(usages);
            } catch (Exception e) {
                logger.error("Error in SubscriptionHandler/Mediation Service for instance " + serviceInstanceId + "\n" + e);
                e.printStackTrace(pw);
                pw.close();
                throw new UsageException(sw.toString());
            }

            logger.debug("### Done with mediation. Starting writing the usage for the batch");
            // Writing is skipped for a null or empty mediation result.
            if (productUsageDataList != null && productUsageDataList.size() > 0) {
                try {
                    usageWriter.write(productUsageDataList);
                } catch (Exception e) {
                    logger.error("Error in Writer Service for instance " + serviceInstanceId + "\n" + e);
                    e.printStackTrace(pw);
                    pw.close();
                    throw new UsageException(sw.toString());
                }
            }
        }
        logger.debug("### All done. Persisting the results of usage processing to corresponding tables");
        // Raw records are saved only after the writer succeeds; a unique-constraint violation is
        // treated as a duplicate and skipped, while any other failure aborts before the marker
        // moves.
        for (UsageData usageData : usages) {
            try {
                usageService.save(usageData);
            } catch (DataIntegrityViolationException e) { //Swallow exceptions in case of unique constraint violation
                logger.debug("Duplicate usage data received in processing with reference id : " + usageData.getReferenceId() + ". Ignoring the entry and proceeding");
            } catch (Exception e) {
                logger.error("Error in persisting usage data for instance " + serviceInstanceId + "\n" + e);
                e.printStackTrace(pw);
                pw.close();
                throw new UsageException(sw.toString());
            }
        }

        logger.debug("### Usages persisted. Updating usage marker for respective service instance");
        // Runs last so the marker advances only once every record has been saved or skipped as a
        // duplicate.
        usageService.updateMarker(usageMarker, marker);

        logger.debug("Exiting processUsageBatch");

        return usageResultSet;
    }
}
