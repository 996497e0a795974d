/*
 * Feeds a billing export, page by page, with the sales ledger credit records whose creation date
 * is the day before the current date, with no filter on state. initialize stores the HQL query,
 * its single date parameter and the paging counters as properties of the
 * StreamConfigurationInstance. getData reads those back, loads one page, fills custom fields on
 * each record's tenant and that tenant's owner, and wraps the page in a result. Before returning,
 * it probes the following page: the stored page number advances only when that page has rows, and
 * otherwise the instance is marked complete. initialize therefore has to run before the first
 * getData.
 */
package com.pelvaro.cpbm.billing.export.stream.impl;

import com.pelvaro.cpbm.billing.export.model.StreamConfigurationInstance;
import com.pelvaro.cpbm.billing.export.model.StreamResult;
import com.pelvaro.cpbm.billing.export.stream.Stream;
import com.pelvaro.cpbm.billing.export.stream.result.DailyPaymentAndCreditStreamResult;
import com.galvedex.internal.service.CustomFieldService;
import com.galvedex.model.billing.SalesLedgerCreditRecord;
import com.galvedex.persistence.billing.SalesLedgerCreditRecordDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.DateTimeService;
import com.galvedex.utils.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stream of the sales ledger credit records created on the previous day.
 */
@Service("dailyPaymentAndCreditStream")
public class DailyPaymentAndCreditStream implements Stream {

    @Autowired
    private SalesLedgerCreditRecordDAO salesLedgerCreditRecordDAO;

    @Autowired
    private DateTimeService dateTimeService;

    @Autowired
    private CustomFieldService customFieldService;

    /**
     * Translates configured sequence names into HQL property paths for the ORDER BY clause. Any
     * other name makes valueOf throw IllegalArgumentException while initialize builds the query.
     */
    public enum SupportedSequence {
        ACCOUNT_TYPE("tenant.accountType.name"), CHANNEL("tenant.sourceChannel.name"), TENANT("tenant.accountId");

        private final String supportedSequence;

        private SupportedSequence(String supportedSequence) {
            this.supportedSequence = supportedSequence;
        }

        private String getSupportedSequence() {
            return supportedSequence;
        }

    }

    private static Logger logger = Logger.getLogger(DailyPaymentAndCreditStream.class);
    private static final String STREAM_NAME = "DailyPaymentAndCreditStream";

    @Transactional(readOnly = true)
    @Override
    public StreamResult getData(StreamConfigurationInstance streamConfigurationInstance) {
        logger.debug("Starting get Data method for DailyPaymentAndCreditStream.....");
        List<SalesLedgerCreditRecord> salesLedgerCreditRecords = new ArrayList<SalesLedgerCreditRecord>();
        SearchParams searchParams = new SearchParams();
        searchParams.setOrderBy(null, null);
        // Unboxing this property fails if initialize has not stored it, so initialize must come
        // first; the first call reads page 1.
        int page = (Integer) streamConfigurationInstance.getStreamProperty("page");
        String query = (String) streamConfigurationInstance.getStreamProperty("query");
        // Retrieve the current batch
        salesLedgerCreditRecords = fetchSalesLedgerCreditRecords(query, searchParams, page, streamConfigurationInstance);
        // populate custom fields here
        if (CollectionUtils.isNotEmpty(salesLedgerCreditRecords)) {
            logger.debug("Number of salesLedgerCreditRecords to be process in the page " + page + " are "
                    + salesLedgerCreditRecords.size());
            // The owner is reached through the tenant, so every record needs a tenant. Fields are
            // filled before the result is built, so the exported page includes them.
            for (SalesLedgerCreditRecord salesLedgerCreditRecord : salesLedgerCreditRecords) {
                logger.debug("Processing Billing Export for the salesLedgerCreditRecord : "
                        + salesLedgerCreditRecord.getId());
                customFieldService.populateCustomFields(salesLedgerCreditRecord.getTenant());
                customFieldService.populateCustomFields(salesLedgerCreditRecord.getTenant().getOwner());
            }
        }
        DailyPaymentAndCreditStreamResult dailyPaymentAndCreditStreamResult =
                new DailyPaymentAndCreditStreamResult(salesLedgerCreditRecords);
        // The probe uses the same query and reuses searchParams with a new offset. With perPage
        // 100, after page 1 it reads from offset 100. When nothing comes back, the stream is
        // marked complete instead of advancing the page property.
        page = page + 1;
        // see if we have more.
        salesLedgerCreditRecords = fetchSalesLedgerCreditRecords(query, searchParams, page, streamConfigurationInstance);
        if (CollectionUtils.isNotEmpty(salesLedgerCreditRecords)) {
            streamConfigurationInstance.addStreamProperty("page", page);
        } else {
            streamConfigurationInstance.setComplete(true);
        }
        return dailyPaymentAndCreditStreamResult;
    }

    private List<SalesLedgerCreditRecord> fetchSalesLedgerCreditRecords(String query, SearchParams searchParams,
            int page, StreamConfigurationInstance streamConfigurationInstance) {
        // Paging is applied only when page and perPage are both at least 1; otherwise SearchParams
        // keeps the values it already had. For example, page 4 with perPage 25 starts at (4 - 1) *
        // 25 = 75 and returns up to 25 records.
        int perPage = (Integer) streamConfigurationInstance.getStreamProperty("perPage");
        if (page >= 1 && perPage >= 1) {
            int offset = (page - 1) * perPage;
            searchParams.setStart(offset);
            searchParams.setMaxResults(perPage);
        }
        logger.debug("Trying to process for the page " + page);
        logger.debug("Executing query :" + query);
        @SuppressWarnings("unchecked")
        Map<String, Object> parameters = (Map<String, Object>) streamConfigurationInstance.getStreamProperty("parameters");
        logger.debug("Executing query :" + query + " for parameters=" + parameters);
        List<SalesLedgerCreditRecord> salesLedgerCreditRecords =
                salesLedgerCreditRecordDAO.findByQuery(query, parameters, searchParams);
        return salesLedgerCreditRecords;
    }

    @Override
    public String getStreamName() {
        return STREAM_NAME;
    }

    @Override
    public void initialize(StreamConfigurationInstance streamConfigurationInstance) {
        // keep the page size from configuration
        streamConfigurationInstance.addStreamProperty("page", 1);
        // perPage comes from the configured batch size converted to an int; a value below 1 turns
        // off offset and limit in the fetch helper.
        streamConfigurationInstance.addStreamProperty("perPage", streamConfigurationInstance.getStreamConfiguration()
                .getBatchSize().intValue());
        Map<String, Object> parameters = new HashMap<String, Object>(2);
        // Yesterday's date, truncated, is compared with DATE(createdAt), so every record created
        // on that calendar day matches.
        parameters.put("createdAt", DateUtils.truncate(DateUtils.minusOneDay(dateTimeService.getCurrentDate())));
        String query = "FROM SalesLedgerCreditRecord where DATE(createdAt) = :createdAt ";
        List<String> sequences = streamConfigurationInstance.getStreamConfiguration().getSequenceList();
        if (sequences != null && sequences.size() > 0) {
            // The first sequence starts the ORDER BY clause and the loop below appends the others,
            // skipping index 0. For [ACCOUNT_TYPE, CHANNEL] the query gains ORDER BY
            // tenant.accountType.name,tenant.sourceChannel.name; with no sequences the query has
            // no ordering.
            query = query + " ORDER BY " + SupportedSequence.valueOf(sequences.get(0)).getSupportedSequence();
        }
        // Appends the remaining sequences; a null list adds nothing.
        for (int i = 0; sequences != null && i < sequences.size(); i++) {
            if (i != 0) {
                query +=
                        ("," + SupportedSequence.valueOf(sequences.get(i)).getSupportedSequence());
            }
        }
        // The query and parameters are stored under the keys that getData and the fetch helper
        // read back.
        streamConfigurationInstance.addStreamProperty("parameters", parameters);
        streamConfigurationInstance.addStreamProperty("query", query);

    }

    /**
     * Nothing is held outside the configuration instance between pages, so cleanup has no work.
     */
    @Override
    public void cleanup() {

    }

}
