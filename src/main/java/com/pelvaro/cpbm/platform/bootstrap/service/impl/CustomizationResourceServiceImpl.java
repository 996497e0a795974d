/*
 * Stores what the customization bundle supplies and hands it back. Each resource setter reads the
 * whole stream into a byte array through read. The matching getter wraps that array in a new
 * stream through open, or opens the default file through classpathResource when nothing is stored.
 * getClasspathResource asks the set bundle first and uses the class loader only when no bundle is
 * set. The adjuster, subscriber and bundle references are stored as given; only
 * getDiscountRateAdjusters has a fallback, to the injected discount engines. Every field is
 * volatile, so a value set on one thread is seen by later calls on another.
 */
package com.pelvaro.cpbm.platform.bootstrap.service.impl;

import com.galvedex.component.discount.policy.DiscountEngine;
import com.galvedex.component.rate.filter.RateAdjuster;
import com.pelvaro.cpbm.filters.AccountStatementAdjuster;
import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.pelvaro.cpbm.subscriber.TopicSubscriber;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.osgi.framework.Bundle;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds what the common customization bundle supplies. Each resource getter falls back to the
 * file of the same name at the root of the portal's classpath when no bundle set one, and every
 * call returns a new stream that the caller closes.
 */
@Service("customizationResourceService")
public class CustomizationResourceServiceImpl implements CustomizationResourceService {

    private static final Logger logger = Logger.getLogger(CustomizationResourceServiceImpl.class);

    /**
     * These names serve both as the fallback resources and in log messages. The leading slash is
     * stripped before the class-loader lookup, because ClassLoader.getResourceAsStream takes paths
     * without one.
     */
    private static final String WORKFLOWS = "/workflows.xml";
    private static final String TRANSACTION_WORKFLOW_MAP = "/transactionWorkflowMap.xml";
    private static final String VALIDATION_CONFIG = "/validation-constraints.xml";
    private static final String CUSTOM_PROPERTIES = "/custom.properties";
    private static final String BILLING_EXPORT_CONFIG = "/billing-export-config.xml";

    /** The shipped discount engines, in the order they are declared; null when none is declared. */
    @Autowired(required = false)
    private List<DiscountEngine> defaultDiscountEngines;

    // The bundle's resources, read into memory so each getter can hand out a fresh stream.
    private volatile byte[] workflows;
    private volatile byte[] transactionWorkflowMap;
    private volatile byte[] validationConfig;
    private volatile byte[] customProperties;
    private volatile byte[] billingExportConfig;

    /**
     * Null until a bundle is set; while it is null, getClasspathResource reads from this class's
     * class loader instead.
     */
    private volatile Bundle commonOsgiBundle;
    private volatile TopicSubscriber topicSubscriberService;
    private volatile AccountStatementAdjuster accountStatementAdjuster;
    private volatile List<RateAdjuster> discountRateAdjusters;
    private volatile List<RateAdjuster> taxRateAdjusters;

    @Override
    public void setWorkflows(InputStream workflows) {
        // A null stream stores null, which drops any earlier customization and brings the default
        // back; a stream that fails to read does the same.
        this.workflows = read(workflows, WORKFLOWS);
    }

    @Override
    public InputStream getWorkflows() {
        return open(workflows, WORKFLOWS);
    }

    @Override
    public void setTransactionWorkflowMap(InputStream transactionWorkflowMap) {
        this.transactionWorkflowMap = read(transactionWorkflowMap, TRANSACTION_WORKFLOW_MAP);
    }

    @Override
    public InputStream getTransactionWorkflowMap() {
        return open(transactionWorkflowMap, TRANSACTION_WORKFLOW_MAP);
    }

    @Override
    public void setValidationConfig(InputStream validationConfig) {
        this.validationConfig = read(validationConfig, VALIDATION_CONFIG);
    }

    @Override
    public InputStream getValidationConfig() {
        return open(validationConfig, VALIDATION_CONFIG);
    }

    @Override
    public void setCustomProperties(InputStream customProperties) {
        this.customProperties = read(customProperties, CUSTOM_PROPERTIES);
    }

    @Override
    public InputStream getCustomProperties() {
        return open(customProperties, CUSTOM_PROPERTIES);
    }

    @Override
    public void setBillingExportConfig(InputStream billingExportConfig) {
        this.billingExportConfig = read(billingExportConfig, BILLING_EXPORT_CONFIG);
    }

    @Override
    public InputStream getBillingExportConfig() {
        return open(billingExportConfig, BILLING_EXPORT_CONFIG);
    }

    @Override
    public void setCommonOsgiBundle(Bundle commonOsgiBundle) {
        this.commonOsgiBundle = commonOsgiBundle;
    }

    /**
     * The common bundle's resource when a bundle is set, else the portal's classpath resource
     * (the path is taken from the classpath root); null when it is not found.
     */
    @Override
    public InputStream getClasspathResource(String resourcePath) {
        // Read once into a local so that the null check and the calls below all use the same
        // bundle, even if another thread calls setCommonOsgiBundle in between.
        Bundle bundle = commonOsgiBundle;
        if (bundle != null) {
            // The path goes to the bundle unchanged, unlike the class-loader fallback below, which
            // strips a leading slash.
            URL url = bundle.getResource(resourcePath);
            if (url == null) {
                logger.debug("Resource " + resourcePath + " not found in bundle " + bundle.getSymbolicName());
                // While a bundle is set, a resource it lacks gives null; the portal's classpath is
                // not tried in that case.
                return null;
            }
            try {
                return url.openStream();
            } catch (IOException e) {
                logger.error("Error opening resource " + resourcePath + " of bundle " + bundle.getSymbolicName(), e);
                return null;
            }
        }
        return classpathResource(resourcePath);
    }

    @Override
    public void setTopicSubscriberService(TopicSubscriber topicSubscriberService) {
        this.topicSubscriberService = topicSubscriberService;
    }

    @Override
    public TopicSubscriber getTopicSubscriberService() {
        return topicSubscriberService;
    }

    @Override
    public void setAccountStatementAdjuster(AccountStatementAdjuster accountStatementAdjuster) {
        this.accountStatementAdjuster = accountStatementAdjuster;
    }

    @Override
    public AccountStatementAdjuster getAccountStatementAdjuster() {
        return accountStatementAdjuster;
    }

    @Override
    public void setDiscountRateAdjusters(List<RateAdjuster> discountRateAdjusters) {
        this.discountRateAdjusters = discountRateAdjusters;
    }

    /**
     * The bundle's discount adjusters; without them the shipped discount engines, or null when
     * none is declared either.
     */
    @Override
    public List<RateAdjuster> getDiscountRateAdjusters() {
        // A list set by a bundle is used even when it is empty; only null falls through to the
        // shipped engines.
        if (discountRateAdjusters != null) {
            return discountRateAdjusters;
        }
        if (defaultDiscountEngines == null) {
            return null;
        }
        // A new list on each call, so a caller that changes it leaves the injected engines as they
        // were. The copy also turns the List of DiscountEngine into a List of RateAdjuster, which
        // a plain cast would not allow in Java generics.
        return new ArrayList<RateAdjuster>(defaultDiscountEngines);
    }

    @Override
    public void setTaxRateAdjusters(List<RateAdjuster> taxRateAdjusters) {
        this.taxRateAdjusters = taxRateAdjusters;
    }

    @Override
    public List<RateAdjuster> getTaxRateAdjusters() {
        return taxRateAdjusters;
    }

    /**
     * Reads the whole stream and closes it. A stream that can't be read is logged and leaves the
     * shipped default in force (null).
     */
    private byte[] read(InputStream inputStream, String name) {
        if (inputStream == null) {
            return null;
        }
        try {
            // Reads to the end of the stream, so the whole resource is held in memory. For
            // example, a 40 KB workflows file becomes a 40 KB array that backs every later
            // getWorkflows call.
            return IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            logger.error("Error reading the customized " + name + "; the default stays in force", e);
            return null;
        } finally {
            // Closed in finally so the supplied stream is released after success and failure
            // alike. A close error is logged only at debug level, since any bytes read are already
            // kept.
            try {
                inputStream.close();
            } catch (IOException e) {
                logger.debug("Error closing the customized " + name, e);
            }
        }
    }

    private InputStream open(byte[] content, String defaultResource) {
        if (content != null) {
            // Every call wraps the same array, but each stream keeps its own read position, so
            // readers on different threads do not disturb each other.
            return new ByteArrayInputStream(content);
        }
        return classpathResource(defaultResource);
    }

    private InputStream classpathResource(String resourcePath) {
        // Uses this class's class loader, so the default comes from the portal's own classpath and
        // never from a bundle; for example, "/workflows.xml" is looked up as "workflows.xml".
        InputStream inputStream = CustomizationResourceServiceImpl.class.getClassLoader().getResourceAsStream(
                StringUtils.removeStart(resourcePath, "/"));
        // A missing resource is only logged and returned as null, so callers of the getters must
        // handle a null stream.
        if (inputStream == null) {
            logger.debug("Resource " + resourcePath + " not found on the classpath");
        }
        return inputStream;
    }
}
