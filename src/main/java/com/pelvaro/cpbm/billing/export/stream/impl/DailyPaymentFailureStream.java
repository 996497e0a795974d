/*
 * Feeds a billing export, page by page, with payment transactions in the ERRORED state whose
 * creation date is the day before the current date. initialize builds the HQL query, its two
 * parameters and the paging counters, and stores them on the StreamConfigurationInstance. Each
 * getData call reads them back, loads one page, fills custom fields on every transaction's tenant
 * and that tenant's owner, and returns the page wrapped in a result. A look-ahead read of the next
 * page then either advances the stored page number or marks the instance complete. Because getData
 * depends on the stored properties, initialize must be called before it.
 */
package com.pelvaro.cpbm.billing.export.stream.impl;

import com.pelvaro.cpbm.billing.export.model.StreamConfigurationInstance;
import com.pelvaro.cpbm.billing.export.model.StreamResult;
import com.pelvaro.cpbm.billing.export.stream.Stream;
import com.pelvaro.cpbm.billing.export.stream.result.DailyPaymentFailureStreamResult;
import com.galvedex.internal.service.CustomFieldService;
import com.galvedex.model.billing.PaymentTransaction;
import com.galvedex.persistence.billing.PaymentTransactionDAO;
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
 * Stream of the payment transactions created on the previous day that ended in the errored state.
 */
@Service("dailyPaymentFailureStream")
public class DailyPaymentFailureStream implements Stream {

    @Autowired
    private PaymentTransactionDAO paymentTransactionDAO ;

    @Autowired
    private DateTimeService dateTimeService;

    @Autowired
    private CustomFieldService customFieldService;

    /**
     * Gives the HQL property path for each sequence name the configuration may list. An unknown
     * name throws IllegalArgumentException from valueOf while the query is being built in
     * initialize.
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

    private static Logger logger = Logger.getLogger(DailyPaymentFailureStream.class);
    private static final String STREAM_NAME = "DailyPaymentFailureStream";

    @Transactional(readOnly = true)
    @Override
    public StreamResult getData(StreamConfigurationInstance streamConfigurationInstance) {
        logger.debug("Starting get Data method for DailyPaymentFailureStream.....");
        List<PaymentTransaction> paymentFailureTransactions = new ArrayList<PaymentTransaction>();
        SearchParams searchParams = new SearchParams();
        searchParams.setOrderBy(null, null);
        // The page number is unboxed from the stored property, which initialize sets to 1, so
        // calling getData before initialize fails here.
        int page = (Integer) streamConfigurationInstance.getStreamProperty("page");
        String query = (String) streamConfigurationInstance.getStreamProperty("query");
        // Retrieve the current batch
        paymentFailureTransactions =
                fetchPaymentFailureTransactions(query, searchParams, page, streamConfigurationInstance);
        // populate custom fields here
        if (CollectionUtils.isNotEmpty(paymentFailureTransactions)) {
            logger.debug("Number of paymentFailureTransaction to be process in the page " + page + " are "
                    + paymentFailureTransactions.size());
            // Each transaction must have a tenant, since the owner is reached through it. Filling
            // happens before the result is constructed, so the exported page holds the populated
            // fields.
            for (PaymentTransaction paymentFailureTransaction : paymentFailureTransactions) {
                logger.debug("Processing Billing Export for the paymentFailureTransaction : "
                        + paymentFailureTransaction.getId());
                customFieldService.populateCustomFields(paymentFailureTransaction.getTenant());
                customFieldService.populateCustomFields(paymentFailureTransaction.getTenant().getOwner());
            }
        }
        DailyPaymentFailureStreamResult dailyPaymentFailureStreamResult =
                new DailyPaymentFailureStreamResult(paymentFailureTransactions);
        // The look-ahead query reuses the same SearchParams with its offset moved on; with perPage
        // 20, after page 1 it reads from offset 20. If that page is empty, the stream is marked
        // complete and the page property keeps its old value.
        page = page + 1;
        // see if we have more.
        paymentFailureTransactions =
                fetchPaymentFailureTransactions(query, searchParams, page, streamConfigurationInstance);
        if (CollectionUtils.isNotEmpty(paymentFailureTransactions)) {
            streamConfigurationInstance.addStreamProperty("page", page);
        } else {
            streamConfigurationInstance.setComplete(true);
        }
        return dailyPaymentFailureStreamResult;
    }

    private List<PaymentTransaction> fetchPaymentFailureTransactions(String query, SearchParams searchParams, int page,
            StreamConfigurationInstance streamConfigurationInstance) {
        // Offset and limit are applied only when page and perPage are both at least 1; otherwise
        // searchParams is not changed. For example, page 2 with perPage 20 gives offset (2 - 1) *
        // 20 = 20 and a limit of 20 rows.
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
        List<PaymentTransaction> paymentTransactions = paymentTransactionDAO.findByQuery(query, parameters, searchParams);
        return paymentTransactions;
    }

    @Override
    public String getStreamName() {
        return STREAM_NAME;
    }

    @Override
    public void initialize(StreamConfigurationInstance streamConfigurationInstance) {
        // keep the page size from configuration
        streamConfigurationInstance.addStreamProperty("page", 1);
        // The batch size from the configuration is narrowed to an int and stored as perPage; the
        // fetch helper ignores paging unless it is at least 1.
        streamConfigurationInstance.addStreamProperty("perPage", streamConfigurationInstance.getStreamConfiguration()
                .getBatchSize().intValue());
        Map<String, Object> parameters = new HashMap<String, Object>(2);
        // Both filters are bound here: the truncated date one day before now for DATE(createdAt),
        // and the ERRORED state for the state column.
        parameters.put("createdAt", DateUtils.truncate(DateUtils.minusOneDay(dateTimeService.getCurrentDate())));
        parameters.put("state", PaymentTransaction.State.ERRORED);
        String query = "FROM PaymentTransaction where DATE(createdAt) = :createdAt and state = :state";
        List<String> sequences = streamConfigurationInstance.getStreamConfiguration().getSequenceList();
        if (sequences != null && sequences.size() > 0) {
            // The first configured sequence opens the ORDER BY clause, and the loop below adds the
            // remaining ones, skipping index 0. For example, [TENANT, ACCOUNT_TYPE] yields ORDER
            // BY tenant.accountId,tenant.accountType.name.
            query = query + " ORDER BY " + SupportedSequence.valueOf(sequences.get(0)).getSupportedSequence();
        }
        // Like the check above, this loop skips a null sequence list, so no ORDER BY terms are
        // added then.
        for (int i = 0; sequences != null && i < sequences.size(); i++) {
            if (i != 0) {
                query +=
                        ("," + SupportedSequence.valueOf(sequences.get(i)).getSupportedSequence());
            }
        }
        // These keys must match the ones getData and the fetch helper read, or the later casts see
        // null.
        streamConfigurationInstance.addStreamProperty("parameters", parameters);
        streamConfigurationInstance.addStreamProperty("query", query);

    }

    /**
     * This stream keeps its run state only in the configuration instance, so cleanup has nothing
     * to release.
     */
    @Override
    public void cleanup() {

    }

}
