/*
 * Serves configuration entries by name from a map cache backed by the DAO. It also lists a
 * module's entries minus any whose names appear as keys in the filterConfig resource bundle, and
 * it validates and saves edited values. Writes go through update, which saves and evicts the
 * entry's cache key. clearConfigurationCache additionally publishes a topic message carrying the
 * key and the clear-all flag. validateAndUpdateConfiguration works in two passes: first it checks
 * each changed value against its stored Java type and regex hint and records errors on the
 * BindingResult, and only if the result holds no errors does it write the changed values,
 * encrypting those that require it.
 */
package com.galvedex.service.impl;

import com.pelvaro.cpbm.jms.topic.ConfigurationClearCacheTopic;
import com.pelvaro.cpbm.jms.topic.service.TopicMessageProducer;
import com.galvedex.model.Configuration;
import com.galvedex.persistence.ConfigurationDAO;
import com.galvedex.service.ConfigurationService;
import com.galvedex.utils.CryptoUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.routines.RegexValidator;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;

@Service("configurationService")
public class ConfigurationServiceImpl implements ConfigurationService {

    /**
     * Keyed by the dotted configuration name. Entries are added lazily on lookup and removed by
     * update or a cache clear.
     */
    private Map<String, Configuration> configurationCache = new ConcurrentHashMap<String, Configuration>(100);

    @Autowired
    private ConfigurationDAO configurationDAO;

    @Autowired
    private TopicMessageProducer topicMessageProducer;

    private final Logger logger = Logger.getLogger(ConfigurationService.class);

    /**
     * Static and shared by every instance. It holds the keys of the filterConfig bundle and is
     * filled by the first constructor call.
     */
    private static Set<String> filterConfigSet;

    private static final String[] SUPPORTED_JAVA_TYPES = { "java.math.BigDecimal", "java.lang.Boolean",
            "java.lang.String" };

    /**
     * Later instances reuse the static set. If no filterConfig bundle can be found,
     * ResourceBundle.getBundle throws MissingResourceException and construction fails.
     */
    public ConfigurationServiceImpl() {

        if (filterConfigSet == null) {
            filterConfigSet = new HashSet<String>();
            ResourceBundle filterConfigBundle = ResourceBundle.getBundle("filterConfig");
            filterConfigSet.addAll(filterConfigBundle.keySet());
        }
    }

    @Transactional(readOnly = true)
    public List<Configuration> getConfiguration(final String module,final String component) {
        List<Configuration> configList =  configurationDAO.findByModule(module,component);
        List<Configuration> returnedConfigList = new ArrayList<Configuration>();
        for(Configuration config : configList) {
            // Entries whose name equals any filter key, ignoring case, are left out of the
            // returned list.
            if(!isContainedInFilter(config)){
                returnedConfigList.add(config);
            }
        }
        return returnedConfigList;
    }

    private boolean isContainedInFilter(Configuration config) {
        for( String filterConf : filterConfigSet){
            if(filterConf.equalsIgnoreCase(config.getName())){
                return true;
            }
        }
        return false;
    }

    @Transactional(readOnly = true)
    public Configuration locateConfigurationByName(final com.galvedex.portal.config.Configuration.Names name) {
        // The enum constant name becomes the cache and database key by swapping underscores for
        // dots, so a constant named portal_session_timeout is looked up as
        // "portal.session.timeout".
        String dottedName = name.name().replace('_', '.');
        return getConfigurationFromCacheOrDB(dottedName);
    }

    @Override
    @Transactional(readOnly = true)
    public Configuration locateConfigurationByName(final String name) {
        return getConfigurationFromCacheOrDB(name);
    }

    @Transactional
    public void update(final Configuration configuration) {
        // After saving, only this name is evicted, so the next lookup reloads it from the DAO.
        configurationDAO.save(configuration);
        // Because we are changing config, so we have to clear out the cache
        clearConfigurationCache(false, configuration.getName());
    }

    @Transactional
    public void update(Long id, String value) {
        Configuration configuration = locateConfigurationById(id);
        // Values flagged for encryption are stored encrypted with CryptoUtils and marked as
        // currently encrypted. All other values are stored as given.
        if (configuration.isEncryptionRequired()) {
            configuration.setValue(CryptoUtils.encrypt(value, CryptoUtils.keyGenerationSeed));
            configuration.setIsCurrentlyEncrypted(true);
        } else {
            configuration.setValue(value);
        }

        // update saves and evicts the name. The following call evicts it again and also publishes
        // a ConfigurationClearCacheTopic for it.
        update(configuration);
        
        // Because we are changing config, so we have to clear out the cache
        clearConfigurationCache(false, configuration.getName());
    }

    @Transactional(readOnly = true)
    public Configuration locateConfigurationById(final Long id) {
        return configurationDAO.find(id);
    }

    /**
     * The local map is cleared first and the topic message is sent after. When everyThing is true
     * the whole map is emptied, and cacheKey only travels in the message.
     */
    public void clearConfigurationCache(final Boolean everyThing, String cacheKey) {
        clearConfigurationCacheByKey(everyThing, cacheKey);

        ConfigurationClearCacheTopic channelClearCacheTopic =  new ConfigurationClearCacheTopic(cacheKey, everyThing);
        topicMessageProducer.send(channelClearCacheTopic);

    }

    public void clearConfigurationCacheByKey(final Boolean everything, String cacheKey) {
        // A null flag throws NullPointerException here when it is unboxed.
        if (everything) {
            configurationCache.clear();
        } else {
            getConfigurationCache().remove(cacheKey);
        }
    }

    private Map<String, Configuration> getConfigurationCache() {
        return configurationCache;
    }

    private Configuration getConfigurationFromCacheOrDB(String cacheKey) {

        Configuration cachedConfig = configurationCache.get(cacheKey);
        if (cachedConfig != null) {
            return cachedConfig;
        }

        /*
         * If entry does not exists in cache, get latest value from DB and
         * update cache
         */
        cachedConfig = configurationDAO.findByName(cacheKey);
        // Names the DAO cannot find are not cached, so every lookup of a missing name reaches the
        // database and returns null.
        if (cachedConfig != null) {
            getConfigurationCache().put(cacheKey, cachedConfig);
        }

        return cachedConfig;

    }

    /**
     * configuration carries the submitted value, and conf is the stored entry that supplies
     * javaType and validatorHint. With both set, the type check runs and then the regex check.
     * With only a type, just the type check runs. Without a type, nothing is checked and the list
     * comes back empty.
     */
    private List<FieldError> validateConfiguration(final Configuration configuration, final Configuration conf) {

        String javaType = conf.getJavaType();
        String validatorHint = conf.getValidatorHint();
        String value = configuration.getValue();

        List<FieldError> fieldErrorList = new ArrayList<FieldError>(1);

        FieldError fieldError = null;
        if (StringUtils.isNotBlank(validatorHint) && StringUtils.isNotBlank(javaType)) {
            validateJavaType(value, javaType, fieldErrorList);
            if (fieldError == null) {
                validateWithValidatorHint(value, validatorHint, fieldErrorList);
            }
        } else if (StringUtils.isNotBlank(javaType) && StringUtils.isBlank(validatorHint)) {
            validateJavaType(value, javaType, fieldErrorList);
        }

        return fieldErrorList;
    }

    private boolean validateWithValidatorHint(String value, String validatorHint, List<FieldError> fieldErrorList) {

        // A blank value is matched as the empty string, so a hint must accept "" for blank input
        // to pass.
        if (StringUtils.isBlank(value)) {
            value = "";
        }

        // The second argument turns off case sensitivity. RegexValidator requires the pattern to
        // match the whole value.
        RegexValidator regexValidator = new RegexValidator(validatorHint, false);
        boolean valid = regexValidator.isValid(value);

        FieldError fieldError = null;

        if (!valid) {
            // Only the message code and the arguments (the value and the hint) are read later,
            // when the caller copies them onto the BindingResult.
            fieldError = new FieldError("fieldObject", "field", value, false, new String[] { "error.admin.configuration.invalid.regex" }, new Object[] { value,
                    validatorHint }, "Invalid");
            fieldErrorList.add(fieldError);
        }
        return valid;

    }

    private boolean validateJavaType(String value, String javaType, List<FieldError> fieldErrorList) {

        boolean valid = true;
        FieldError fieldError = null;

        try {
            if (SUPPORTED_JAVA_TYPES[0].equalsIgnoreCase(javaType)) {
                // BigDecimal values are checked by parsing, so "12.5" passes while "abc" throws
                // NumberFormatException. The catch below records that case as a bigDecimal error.
                new BigDecimal(value);
            }

            else if (SUPPORTED_JAVA_TYPES[1].equalsIgnoreCase(javaType)) {
                // Booleans must be exactly lowercase "true" or "false", so "TRUE" or "yes" are
                // rejected. String values get no type check.
                valid = "false".equals(value) || "true".equals(value);
                if (!valid) {
                    fieldError = new FieldError("fieldObject", "field", value, false, new String[] { "error.admin.configuration.invalid.boolean" }, new Object[] { value },
                            "Invalid");
                    fieldErrorList.add(fieldError);
                }
            }

        }

        catch (Exception e) {
            logger.error(e);
            fieldError = new FieldError("fieldObject", "field", value, false, new String[] { "error.admin.configuration.invalid.bigDecimal" }, new Object[] { value },
                    "Invalid");
            fieldErrorList.add(fieldError);
            valid = false;
        }

        return true;
    }

    /*
     * Accepts new configuration values and validates them. If all values are
     * valid then updates the values else reject them by assigning error to
     * BindingResult.
     */
    @Transactional
    public void validateAndUpdateConfiguration(List<Configuration> configurations, BindingResult result) {

        // Starts at -1 and is incremented first, so the first entry is index 0 and errors bind to
        // the right list position.
        int index = -1;
        for (Configuration conf : configurations) {
            index++;

            // The stored entry is read from the DAO rather than the cache, and it is dereferenced
            // directly, so every submitted name must exist in the database.
            Configuration savedConfiguration = configurationDAO.findByName(conf.getName());

            // Unchanged values are skipped, so they are neither validated nor rewritten.
            if (StringUtils.equals(savedConfiguration.getValue(), conf.getValue())) {
                continue;
            }

            // The stored type must equal one of the three supported names exactly. Any other type
            // throws and aborts the whole batch before any write.
            if (!ArrayUtils.contains(SUPPORTED_JAVA_TYPES, savedConfiguration.getJavaType())) {
                throw new UnsupportedOperationException(savedConfiguration.getJavaType() + " is not supported.");
            }

            List<FieldError> fieldErrors = validateConfiguration(conf, savedConfiguration);

            if (!CollectionUtils.isEmpty(fieldErrors)) {
                // An invalid third entry, for example, is reported on the field path
                // "configurations[2].value".
                String fieldName = "configurations[" + index + "].value";
                for (FieldError fieldError : fieldErrors) {
                    result.rejectValue(fieldName, fieldError.getCode(), fieldError.getArguments(), "value is invalid");
                }
            }
        }

        // Writes happen only when the result has no errors at all, including errors recorded
        // before this call, so one invalid value blocks every update in the batch.
        if (!result.hasErrors()) {

            for (Configuration conf : configurations) {

                Configuration savedConfiguration = configurationDAO.findByName(conf.getName());
                // The stored value is read and compared again. update by id then encrypts if
                // required, saves, evicts the name and publishes the clear-cache message.
                if (!StringUtils.equals(savedConfiguration.getValue(), conf.getValue())) {
                    update(savedConfiguration.getId(), conf.getValue());
                }
            }

        }

    }
}
