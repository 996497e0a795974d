/*
 * Feeds a billing export, page by page, with account statements in the POSTED state whose posting
 * date is the day before the current date. initialize builds the HQL query, its parameters and the
 * paging counters, and stores them as properties of the StreamConfigurationInstance. Each getData
 * call reads them back, fetches one page, fills custom fields on every statement's tenant and that
 * tenant's owner, and wraps the page in a result. A look-ahead fetch of the next page then decides
 * whether the page counter advances or the instance is marked complete, so initialize must run
 * before the first getData.
 */
package com.pelvaro.cpbm.billing.export.stream.impl;

import com.pelvaro.cpbm.billing.export.model.StreamConfigurationInstance;
import com.pelvaro.cpbm.billing.export.model.StreamResult;
import com.pelvaro.cpbm.billing.export.stream.Stream;
import com.pelvaro.cpbm.billing.export.stream.result.DailyAccountStatementStreamResult;
import com.galvedex.internal.service.CustomFieldService;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.persistence.billing.AccountStatementDAO;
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
 * Stream of the account statements posted on the previous day.
 */
@Service("dailyAccountStatementStream")
public class DailyAccountStatementStream implements Stream {

    @Autowired
    private AccountStatementDAO accountStatementDAO;

    @Autowired
    private DateTimeService dateTimeService;

    @Autowired
    private CustomFieldService customFieldService;

    /**
     * Maps each sequence name allowed in the stream configuration to the HQL property path used in
     * ORDER BY. A configured name outside these three makes valueOf throw IllegalArgumentException
     * inside initialize.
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

    private static Logger logger = Logger.getLogger(DailyAccountStatementStream.class);
    private static final String STREAM_NAME = "DailyAccountStatementStream";

    @Transactional(readOnly = true)
    @Override
    public StreamResult getData(StreamConfigurationInstance streamConfigurationInstance) {
        logger.debug("Starting get Data method for DailyAccountStatementStream.....");
        List<AccountStatement> accountStatements = new ArrayList<AccountStatement>();
        SearchParams searchParams = new SearchParams();
        searchParams.setOrderBy(null, null);
        // The cast unboxes the stored Integer, so the page property must already have been set by
        // initialize, which starts it at 1.
        int page = (Integer) streamConfigurationInstance.getStreamProperty("page");
        String query = (String) streamConfigurationInstance.getStreamProperty("query");
        // Retrieve the current batch
        accountStatements = fetchAccountStatements(query, searchParams, page, streamConfigurationInstance);
        // populate custom fields here
        if (CollectionUtils.isNotEmpty(accountStatements)) {
            logger.debug("Number of accountStatements to be process in the page " + page + " are "
                    + accountStatements.size());
            // Each statement is expected to have a tenant, because the owner is reached through
            // it. Fields are filled before the page is wrapped, so the result carries them.
            for (AccountStatement accountStatement : accountStatements) {
                logger.debug("Processing Billing Export for the accountStatement : " + accountStatement.getId());
                customFieldService.populateCustomFields(accountStatement.getTenant());
                customFieldService.populateCustomFields(accountStatement.getTenant().getOwner());
            }
        }
        DailyAccountStatementStreamResult statements = new DailyAccountStatementStreamResult(accountStatements);
        // The next page is queried only to learn whether one exists, and the same SearchParams is
        // reused with its offset overwritten. With perPage 50, for example, page 2 is read at
        // offset 50. An empty result marks the stream complete and leaves the page property
        // unchanged.
        page = page + 1;
        // see if we have more.
        accountStatements = fetchAccountStatements(query, searchParams, page, streamConfigurationInstance);
        if (CollectionUtils.isNotEmpty(accountStatements)) {
            streamConfigurationInstance.addStreamProperty("page", page);
        } else {
            streamConfigurationInstance.setComplete(true);
        }
        return statements;
    }

    private List<AccountStatement> fetchAccountStatements(String query, SearchParams searchParams, int page,
            StreamConfigurationInstance streamConfigurationInstance) {
        // Offset and limit are set only when page and perPage are both at least 1; otherwise
        // SearchParams is left untouched. For example, page 3 with perPage 50 gives offset (3 - 1)
        // * 50 = 100 and at most 50 rows.
        int perPage = (Integer) streamConfigurationInstance.getStreamProperty("perPage");
        if (page >= 1 && perPage >= 1) {
            int offset = (page - 1) * perPage;
            searchParams.setStart(offset);
            searchParams.setMaxResults(perPage);
        }
        logger.debug("Trying to process for the page " + page);
        @SuppressWarnings("unchecked")
        Map<String, Object> parameters = (Map<String, Object>) streamConfigurationInstance.getStreamProperty("parameters");
        logger.debug("Executing query :" + query + " for parameters=" + parameters);
        List<AccountStatement> accountStatements = accountStatementDAO.findByQuery(query, parameters, searchParams);
        return accountStatements;
    }

    @Override
    public String getStreamName() {
        return STREAM_NAME;
    }

    @Override
    public void initialize(StreamConfigurationInstance streamConfigurationInstance) {
        // keep the page size from configuration
        streamConfigurationInstance.addStreamProperty("page", 1);
        // The configured batch size becomes perPage. It is narrowed to an int, and paging takes
        // effect only when it is at least 1.
        streamConfigurationInstance.addStreamProperty("perPage", streamConfigurationInstance.getStreamConfiguration()
                .getBatchSize().intValue());
        Map<String, Object> parameters = new HashMap<String, Object>(2);
        parameters.put("state", AccountStatement.State.POSTED);
        // The current date minus one day, truncated, is matched against DATE(postedAt) in the
        // query.
        parameters.put("postedAt",
                DateUtils.truncate(DateUtils.minusOneDay(dateTimeService.getCurrentDate())));
        String query = "FROM AccountStatement where state = " + ":state" + " and DATE(postedAt) = :postedAt ";
        List<String> sequences = streamConfigurationInstance.getStreamConfiguration().getSequenceList();
        if (sequences != null && sequences.size() > 0) {
            // The first configured sequence opens the ORDER BY clause, and the loop below appends
            // the rest while skipping index 0. For [CHANNEL, TENANT] the query ends with ORDER BY
            // tenant.sourceChannel.name,tenant.accountId. An empty or null list leaves the query
            // unordered.
            query = query + " ORDER BY " + SupportedSequence.valueOf(sequences.get(0)).getSupportedSequence();
        }
        // Appends the remaining sequences; a null sequence list adds nothing.
        for (int i = 0; sequences != null && i < sequences.size(); i++) {
            if (i != 0) {
                query +=
                        ("," + SupportedSequence.valueOf(sequences.get(i)).getSupportedSequence());
            }
        }
        // getData and the fetch helper read these properties back by these exact keys.
        streamConfigurationInstance.addStreamProperty("parameters", parameters);
        streamConfigurationInstance.addStreamProperty("query", query);

    }

    /**
     * All per-run state lives in the configuration instance, so there is nothing to release here.
     */
    @Override
    public void cleanup() {

    }

}
