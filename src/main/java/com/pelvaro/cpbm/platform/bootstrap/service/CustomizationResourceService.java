package com.pelvaro.cpbm.platform.bootstrap.service;

import com.galvedex.component.rate.filter.RateAdjuster;
import com.pelvaro.cpbm.filters.AccountStatementAdjuster;
import com.pelvaro.cpbm.subscriber.TopicSubscriber;

import java.io.InputStream;
import java.util.List;

import org.osgi.framework.Bundle;

/**
 * Holds the overrides the common customization bundle supplies, for the services that use them.
 */
public interface CustomizationResourceService {

    void setWorkflows(InputStream workflows);

    /** The workflow definitions in force: the common bundle's, or the shipped default. */
    InputStream getWorkflows();

    void setTransactionWorkflowMap(InputStream transactionWorkflowMap);

    /** Which workflow each business transaction type runs: the common bundle's map, or the shipped default. */
    InputStream getTransactionWorkflowMap();

    void setValidationConfig(InputStream validationConfig);

    /** The validation constraints in force: the common bundle's, or the shipped default. */
    InputStream getValidationConfig();

    void setCustomProperties(InputStream customProperties);

    /**
     * The custom properties in force: the common bundle's, or the shipped default.
     */
    InputStream getCustomProperties();

    void setBillingExportConfig(InputStream billingExportConfig);

    /**
     * The billing export configuration in force: the common bundle's, or the shipped default.
     */
    InputStream getBillingExportConfig();

    /**
     * Once set, getClasspathResource looks only in this bundle, not on the portal's classpath.
     */
    void setCommonOsgiBundle(Bundle commonOsgiBundle);

    /**
     * Opens a resource by its path, for example a billing export stylesheet.
     */
    InputStream getClasspathResource(String resourcePath);

    void setTopicSubscriberService(TopicSubscriber topicSubscriberService);

    /** The common bundle's subscriber to portal events, or null when none is installed. */
    TopicSubscriber getTopicSubscriberService();

    void setAccountStatementAdjuster(AccountStatementAdjuster accountStatementAdjuster);

    /**
     * Null when no adjuster was supplied.
     */
    AccountStatementAdjuster getAccountStatementAdjuster();

    /**
     * Null leaves the portal's own discount engines in force.
     */
    void setDiscountRateAdjusters(List<RateAdjuster> discountRateAdjusters);

    /**
     * The list a bundle supplied, else the portal's own discount engines; null when there are
     * neither, so the caller keeps its own.
     */
    List<RateAdjuster> getDiscountRateAdjusters();

    void setTaxRateAdjusters(List<RateAdjuster> taxRateAdjusters);

    /**
     * Null when no list was supplied, so the caller keeps its own.
     */
    List<RateAdjuster> getTaxRateAdjusters();
}
