/*
 * Checks two paths for configuration settings in the running application context. A value changed
 * straight in the configurations table must show through ConfigurationService once a
 * ConfigurationClearCacheTopic message has gone out. validateAndUpdateConfiguration must apply a
 * list of settings whole or not at all. The class is not transactional, so every change is
 * committed and each test puts the old values back at its end.
 */
package com.galvedex.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galvedex.model.Configuration;
import com.galvedex.service.ConfigurationService;
import com.pelvaro.cpbm.jms.topic.ConfigurationClearCacheTopic;
import com.pelvaro.cpbm.jms.topic.service.TopicMessageProducer;

import java.util.Arrays;
import java.util.HashMap;

import org.hibernate.SessionFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.validation.BindingResult;
import org.springframework.validation.MapBindingResult;

/**
 * Settings read through the node's cache, updated in a batch and dropped from the cache by the
 * topic that every node listens to.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
public class SettingJobsTest {

    /**
     * The batch test expects this setting to accept the value 80.5.
     */
    private static final String THRESHOLD = "com.pelvaro.cpbm.creditcardfrauddetection.threshold";

    /**
     * The batch test expects this setting to accept only a boolean; "maybe" is refused.
     */
    private static final String DISPLAY = "com.pelvaro.cpbm.public.catalog.display";

    @Autowired
    private ConfigurationService configurationService;

    @Autowired
    private TopicMessageProducer topicMessageProducer;

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Builds a detached Configuration with only a name and a value, as a posted form would carry
     * them; no id is set.
     */
    private Configuration setting(String name, String value) {
        Configuration configuration = new Configuration();
        configuration.setName(name);
        configuration.setValue(value);
        return configuration;
    }

    /**
     * Threshold goes first and display second, so an error on the display value is reported under
     * configurations[1].value. The MapBindingResult starts empty and gathers whatever errors the
     * service rejects.
     */
    private BindingResult updateBatch(String threshold, String display) {
        BindingResult result = new MapBindingResult(new HashMap<String, Object>(), "settings");
        configurationService.validateAndUpdateConfiguration(
                Arrays.asList(setting(THRESHOLD, threshold), setting(DISPLAY, display)), result);
        return result;
    }

    @Test
    public void aSettingUpdatedOnAnotherNodeIsDroppedFromTheCacheThroughTheTopic() throws Exception {
        String name = "integration.forums.jforum.forum.contextPath";
        // Read first so the cached copy holds the old value before the row changes beneath it.
        String old = configurationService.locateConfigurationByName(name).getValue();
        // the other node stores the new value and tells every node to drop its cached copy
        new TransactionTemplate(transactionManager).execute(status -> sessionFactory.getCurrentSession()
                .createSQLQuery("update configurations set value = :v where name = :n").setParameter("v", old + "-new")
                .setParameter("n", name).executeUpdate());
        topicMessageProducer.send(new ConfigurationClearCacheTopic(name, false));

        // Topic delivery is asynchronous, so the service is polled every 50 ms for up to 10
        // seconds; if the value never changes, the assert after the loop fails.
        long until = System.currentTimeMillis() + 10000;
        while (!(old + "-new").equals(configurationService.locateConfigurationByName(name).getValue())
                && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        assertEquals(old + "-new", configurationService.locateConfigurationByName(name).getValue());
        // The SQL update was committed, so the old value is restored through the service.
        configurationService.update(configurationService.locateConfigurationByName(name).getId(), old);
    }

    @Test
    public void settingsAreUpdatedInABatchUnlessAValueHasTheWrongType() {
        String threshold = configurationService.locateConfigurationByName(THRESHOLD).getValue();
        String display = configurationService.locateConfigurationByName(DISPLAY).getValue();

        // "maybe" is not a boolean, so the service must report exactly one error and leave both
        // settings untouched, even the valid threshold of 80.5.
        BindingResult refused = updateBatch("80.5", "maybe");
        assertEquals(1, refused.getErrorCount());
        assertEquals("error.admin.configuration.invalid.boolean", refused.getFieldError("configurations[1].value").getCode());
        assertEquals(threshold, configurationService.locateConfigurationByName(THRESHOLD).getValue());

        // The same batch with a valid boolean must be applied to both settings.
        assertFalse(updateBatch("80.5", "true").hasErrors());
        assertEquals("80.5", configurationService.locateConfigurationByName(THRESHOLD).getValue());
        assertEquals("true", configurationService.locateConfigurationByName(DISPLAY).getValue());
        // Puts back the values read at the start.
        updateBatch(threshold, display);
    }
}
