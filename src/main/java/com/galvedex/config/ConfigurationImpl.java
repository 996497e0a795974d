package com.galvedex.config;

import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.EmailAlias;
import com.galvedex.portal.config.Threshold;
import com.galvedex.service.ConfigurationService;
import com.galvedex.utils.CryptoUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Provides access to application properties.
 */
public class ConfigurationImpl implements Configuration {

    /**
     * Supplies every value read through getValue, so lookups by name only work once it is
     * injected; the direct getters and setters do not depend on it.
     */
    @Autowired
    private ConfigurationService configurationService;

    private String tncFileLocation;
    
    private String cssdkFilesLocation;

    /** The public key for the recaptcha widget. */
    private String recaptchaPublicKey;

    /** The authentication service. */
    private String authenticationService;

    private String casLoginUrl;

    private String casLogoutUrl;

    private String casServiceUrl;

    /** The authorization expiry. */
    private long authorizationExpiry = 86400000;

    /** The email aliases. */
    private Map<EmailAlias, String> emailAliases = new HashMap<EmailAlias, String>();

    /** The thresholds. */
    private Map<Threshold, Integer> thresholds = new HashMap<Threshold, Integer>();

    /**
     * These defaults apply only when the setters below are not called.
     */
    private String portalDatabaseURL = "jdbc:mysql://localhost:3306/cloud_portal?useUnicode=true&characterEncoding=utf8";

    private String portalDatabaseUsername = "root";

    private String portalDatabasePassword = "";
    private String portalSchemaName = "cloud_portal";

    private String portalMqSchemaName = "cloud_portalmq";

    private String reportDatabaseURL = "jdbc:mysql://localhost:3306/cloud_reports?useUnicode=true&characterEncoding=utf8";

    private String reportDatabaseUsername = "root";

    private String reportDatabasePassword = "";
    private String reportSchemaName = "cloud_reports";

    private String hibernateDriverClass = "com.mysql.jdbc.Driver";
    
    private String fieldEncryptionKey;

    private String filterConfigValues;

    private String defaultLocale;

    private String[] supportedLocales;

    /** The dashboard statistics mapping. */
    private Map<String, String> dashboardStatsMapping = new HashMap<String, String>();

    private String jmsClientConfig;
    private boolean isAutoPayWithCapture;
    private String defaultFavicon;
    private String defaultTenantLogo;

    /**
     * Seeds the crypto key generation with the field encryption key.
     */
    @PostConstruct
    public void init() {
        // Runs once after property injection, so fieldEncryptionKey must already be set or
        // getFieldEncryptionKey throws a NullPointerException. getValue decrypts with the seed set
        // here, so encrypted entries only read correctly after this has run.
        CryptoUtils.setKeyGenerationSeed(this.getFieldEncryptionKey());
    }

    /**
     * Gets the thresholds.
     * 
     * @return the thresholds
     */
    public Map<Threshold, Integer> getThresholds() {
        return thresholds;
    }

    /**
     * Sets the authorization expiry time.
     * 
     * @param authorizationExpiry
     *            the authorizationExpiry to set
     */
    public final void setAuthorizationExpiry(final long authorizationExpiry) {
        this.authorizationExpiry = authorizationExpiry;
    }

    /**
     * Gets the authorization expiry time.
     * 
     * @return the authorizationExpiry
     */

    public long getAuthorizationExpiry() {
        return authorizationExpiry;
    }

    /**
     * Gets the public host.
     * 
     * @return returns public host
     */

    public String getPublicHost() {
        return getValue(Names.com_pelvaro_cpbm_portal_settings_public_host);
    }

    /**
     * Gets the public port.
     * 
     * @return returns public port
     */

    public final int getPublicPort() {
        return getIntValue(Names.com_pelvaro_cpbm_portal_settings_public_port);
    }

    /**
     * Gets the public protocol.
     * 
     * @return returns public protocol http or https
     */
    public String getPublicProtocol() {
        return getValue(Names.com_pelvaro_cpbm_portal_settings_public_protocol);
    }

    /**
     * Checks if is secure.
     * 
     * @return returns false if protocol is http true is https
     */
    public boolean isSecure() {
        // Any protocol value other than "https", including a missing one, counts as not secure.
        return "https".equalsIgnoreCase(getValue(Names.com_pelvaro_cpbm_portal_settings_public_protocol));
    }

    /**
     * {@inheritDoc}
     */

    public String getReportDatabaseURL() {
        return reportDatabaseURL;
    }

    public void setReportDatabaseURL(String reportDatabaseURL) {
        this.reportDatabaseURL = reportDatabaseURL;
    }

    /**
     * {@inheritDoc}
     */
    public String getTncFileLocation() {
        return this.tncFileLocation;
    }

    public void setTncFileLocation(String tncFileLocation) {
        this.tncFileLocation = tncFileLocation;
    }

    /**
     * Set the reCaptcha public key.
     * 
     * @param recaptchaPublicKey
     *            The reCaptcha public key.
     */
    public void setRecaptchaPublicKey(String recaptchaPublicKey) {
        this.recaptchaPublicKey = recaptchaPublicKey;
    }

    /**
     * Gets the reCaptcha public key.
     */
    public String getRecaptchaPublicKey() {
        return recaptchaPublicKey;
    }

    public void setCasLoginUrl(String casLoginUrl) {
        this.casLoginUrl = casLoginUrl;
    }

    public String getCasLoginUrl() {
        return casLoginUrl;
    }

    public void setCasLogoutUrl(String casLogoutUrl) {
        this.casLogoutUrl = casLogoutUrl;
    }

    public String getCasLogoutUrl() {
        return casLogoutUrl;
    }

    public void setCasServiceUrl(String casServiceUrl) {
        this.casServiceUrl = casServiceUrl;
    }

    public String getCasServiceUrl() {
        return casServiceUrl;
    }

    /**
     * {@inheritDoc}
     */
    public String getReportDatabaseUsername() {
        return reportDatabaseUsername;
    }

    public void setReportDatabaseUsername(String reportDatabaseUsername) {
        this.reportDatabaseUsername = reportDatabaseUsername;
    }

    public String getReportDatabasePassword() {
        return reportDatabasePassword;
    }

    /**
     * Sets the report database password.
     * 
     * @param reportDatabasePassword
     *            the report database password
     */
    public void setReportDatabasePassword(String reportDatabasePassword) {
        this.reportDatabasePassword = reportDatabasePassword;
    }

    /**
     * Gets the report schema name.
     * 
     * @return reports schema Name.
     */
    public String getReportSchemaName() {
        return reportSchemaName;
    }

    /**
     * Sets the report schema name.
     * 
     * @param reportSchemaName
     *            the report schema name
     */
    public void setReportSchemaName(String reportSchemaName) {
        this.reportSchemaName = reportSchemaName;
    }

    /**
     * Gets the portal database url.
     * 
     * @return the portalDatabaseURL
     */
    public String getPortalDatabaseURL() {
        return portalDatabaseURL;
    }

    /**
     * Sets the portal database url.
     * 
     * @param portalDatabaseURL
     *            the portalDatabaseURL to set
     */
    public void setPortalDatabaseURL(String portalDatabaseURL) {
        this.portalDatabaseURL = portalDatabaseURL;
    }

    /**
     * Gets the portal database user name.
     * 
     * @return the portalDatabaseUsername
     */
    public String getPortalDatabaseUsername() {
        return portalDatabaseUsername;
    }

    /**
     * Sets the portal database user name.
     * 
     * @param portalDatabaseUsername
     *            the portalDatabaseUsername to set
     */
    public void setPortalDatabaseUsername(String portalDatabaseUsername) {
        this.portalDatabaseUsername = portalDatabaseUsername;
    }

    /**
     * Gets the portal database user's password.
     * 
     * @return the portalDatabasePassword
     */
    public String getPortalDatabasePassword() {
        return portalDatabasePassword;
    }

    /**
     * Sets the portal database user's password.
     * 
     * @param portalDatabasePassword
     *            the portalDatabasePassword to set
     */
    public void setPortalDatabasePassword(String portalDatabasePassword) {
        this.portalDatabasePassword = portalDatabasePassword;
    }

    /**
     * Gets the portal schema name.
     * 
     * @return the portalSchemaName
     */
    public String getPortalSchemaName() {
        return portalSchemaName;
    }

    /**
     * Sets the portal schema name.
     * 
     * @param portalSchemaName
     *            the portalSchemaName to set
     */
    public void setPortalSchemaName(String portalSchemaName) {
        this.portalSchemaName = portalSchemaName;
    }

    /**
     * Gets the portal mq schema name.
     * 
     * @return the portalMqSchemaName
     */
    public String getPortalMqSchemaName() {
        return portalMqSchemaName;
    }

    /**
     * Sets the portal mq schema name.
     * 
     * @param portalMqSchemaName
     *            the portalMqSchemaName to set
     */
    public void setPortalMqSchemaName(String portalMqSchemaName) {
        this.portalMqSchemaName = portalMqSchemaName;
    }

    /**
     * Gets the hibernate driver class.
     * 
     * @return the hibernateDriverClass
     */
    public String getHibernateDriverClass() {
        return hibernateDriverClass;
    }

    /**
     * Sets the hibernate driver class.
     * 
     * @param hibernateDriverClass
     *            the hibernateDriverClass to set
     */
    public void setHibernateDriverClass(String hibernateDriverClass) {
        this.hibernateDriverClass = hibernateDriverClass;
    }

    /**
     * Gets the context path.
     * 
     * @return returns context path of the app.
     */
    public final String getContextPath() {
        return getValue(Names.com_pelvaro_cpbm_portal_settings_context_path);
    }

    /**
     * Gets the forum context path.
     * 
     * @return returns context path of forum
     */
    public final String getForumContextPath() {
        return getValue(Names.integration_forums_jforum_forum_contextPath);
    }

    /**
     * Gets the email alias.
     * 
     * @param alias
     *            - an alias for the configuration entry
     * @return - string representing configuration entry
     */
    public final String getEmailAlias(EmailAlias alias) {
        // The alias map holds Names constant names, not config keys. An unmapped alias passes null
        // to valueOf, and an unknown name throws IllegalArgumentException.
        return getValue(Names.valueOf(emailAliases.get(alias)));
    }

    /**
     * Sets the email aliases.
     * 
     * @param emailAliases
     *            the email aliases to set
     */
    public final void setEmailAliases(Map<EmailAlias, String> emailAliases) {
        this.emailAliases = emailAliases;
    }

    /**
     * Gets the default channel.
     * 
     * @return return default channel
     */
    public final String getDefaultChannel() {
        return getValue(Names.com_pelvaro_cpbm_accountManagement_onboarding_default_channel);
    }

    /**
     * Sets the thresholds.
     * 
     * @param thresholds
     *            the thresholds to set
     */
    public final void setThresholds(Map<Threshold, Integer> thresholds) {
        this.thresholds = thresholds;
    }

    /**
     * Gets the threshold.
     * 
     * @param threshold
     *            the threshold
     * @return the threshold
     */
    public final int getThreshold(Threshold threshold) {
        if (thresholds.containsKey(threshold)) {
            return this.thresholds.get(threshold).intValue();
        }

        // Falls back to the threshold's own default when the map has no entry. A key present with
        // a null value would throw on intValue.
        return threshold.getDefaultValue();
    }

    /**
     * Gets the field encryption key, truncated or padded to 16 characters.
     * 
     * @return the field encryption key
     */
    public String getFieldEncryptionKey() {
        // Always yields exactly 16 characters. For example, "abc" becomes "abc" followed by
        // thirteen 'o' characters, and a 20-character key keeps only its first 16. A null key
        // throws here.
        if (fieldEncryptionKey.length() > 16) {
            return fieldEncryptionKey.substring(0, 16);
        } else if (fieldEncryptionKey.length() < 16) {
            StringBuffer buffer = new StringBuffer(fieldEncryptionKey);
            for (int i = fieldEncryptionKey.length(); i < 16; i++) {
                // The padding character is part of the derived key, so changing it changes the key
                // and stops values encrypted under the old one from decrypting.
                buffer.append('o');
            }
            return buffer.toString();
        } else {
            return this.fieldEncryptionKey;
        }
    }

    /**
     * Sets the field encryption key.
     * 
     * @param fieldEncryptionKey
     *            the field encryption key
     */
    public void setFieldEncryptionKey(String fieldEncryptionKey) {
        this.fieldEncryptionKey = fieldEncryptionKey;
    }

    public String getFilterConfigValues() {
        return filterConfigValues;
    }

    /**
     * Sets the filter config values.
     * 
     * @param filterConfigValues
     *            the filter config values
     */
    public void setFilterConfigValues(String filterConfigValues) {
        this.filterConfigValues = filterConfigValues;
    }

    /**
     * Splits the filter config values on '.' into a list.
     * 
     * @return filterConfigValueslist
     */
    public List<String> setFilterConfigValuesList() {
        List<String> asListFilterConfigs = new ArrayList<String>();

        // StringUtils.split drops empty tokens, so "a..b" gives [a, b], and a null input gives
        // null, which leaves the list empty.
        String[] asArrayFilterConfigs = StringUtils.split(filterConfigValues, ".");
        if (asArrayFilterConfigs != null && asArrayFilterConfigs.length != 0) {
            // Arrays.asList is fixed-size, so callers cannot add to or remove from the result
            // here, unlike the empty ArrayList returned otherwise.
            asListFilterConfigs = Arrays.asList(asArrayFilterConfigs);
        }
        return asListFilterConfigs;

    }

    /**
     * Gets the value.
     * 
     * @param name
     *            the name
     * @return the value
     */

    public final String getValue(Names name) {
        // The database key is the enum constant name with every underscore turned into a dot, so
        // com_pelvaro_cpbm_portal_settings_public_host is looked up as
        // com.pelvaro.cpbm.portal.settings.public.host. A key whose real name contains an
        // underscore cannot be reached this way.
        com.galvedex.model.Configuration config = configurationService.locateConfigurationByName(name.name().replace('_',
                '.'));
        String value = null;
        // Returns null when no entry exists, and the typed getters below then fail or fall back
        // accordingly.
        if (config != null) {
            if (config.isCurrentlyEncrypted()) {
                // Uses the static seed set in init rather than this instance's key.
                value = CryptoUtils.decrypt(config.getValue(), CryptoUtils.keyGenerationSeed);
            } else {
                value = config.getValue();
            }
        }
        return value;

    }

    public final int getIntValue(Names name) {
        // Throws NumberFormatException when the entry is missing or not numeric.
        return Integer.parseInt(getValue(name));
    }

    public final boolean getBooleanValue(Names name) {
        // Yields false for a missing entry or anything other than "true", ignoring case.
        return Boolean.parseBoolean(getValue(name));
    }

    /**
     * Gets the Date value.
     * 
     * @param name
     *            the name
     * @return the Date
     * @throws ParseException
     */
    public final Date getDateValue(Names name) throws ParseException {
        // Expects "yyyy-MM-dd HH:mm:ss" in the JVM default time zone. A new formatter is built on
        // each call because SimpleDateFormat is not thread-safe. A missing entry throws.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(getValue(name));
    }

    /**
     * Sets the default locale.
     * 
     * @param locale
     *            the default locale
     */
    public void setDefaultLocale(String locale) {
        this.defaultLocale = locale;
    }

    public String getDefaultLocale() {
        return this.defaultLocale;
    }

    public String[] getSupportedLocales() {
        return supportedLocales;
    }

    public void setSupportedLocales(String[] supportedLocales) {
        // Keeps a copy so later changes to the caller's array do not leak in. A null argument
        // throws.
        this.supportedLocales = supportedLocales.clone();
    }

    /**
     * Sets the dashboard statistics mapping.
     * 
     * @param dashboardStatsMapping
     *            the dashboard stats mapping
     */

    public void setDashboardStatsMapping(Map<String, String> dashboardStatsMapping) {
        this.dashboardStatsMapping = dashboardStatsMapping;
    }

    /**
     * Gets the dashboard statistics mapping.
     * 
     * @return the dashboard statistics mapping
     */

    public Map<String, String> getDashboardStatsMapping() {
        return dashboardStatsMapping;
    }

    public boolean isAutoPayWithCapture() {
        return isAutoPayWithCapture;
    }

    public void setAutoPayWithCapture(boolean isAutoPayWithCapture) {
        this.isAutoPayWithCapture = isAutoPayWithCapture;
    }

    /**
     * Gets the default favicon.
     * 
     * @return the defaultFavicon
     */
    public String getDefaultFavicon() {
        return defaultFavicon;
    }

    /**
     * Sets the default favicon.
     * 
     * @param defaultFavicon
     *            the defaultFavicon to set
     */
    public void setDefaultFavicon(String defaultFavicon) {
        this.defaultFavicon = defaultFavicon;
    }

    /**
     * Gets the default tenant logo.
     * 
     * @return the defaultTenantLogo
     */
    public String getDefaultTenantLogo() {
        return defaultTenantLogo;
    }

    /**
     * Sets the default tenant logo.
     * 
     * @param defaultTenantLogo
     *            the defaultTenantLogo to set
     */
    public void setDefaultTenantLogo(String defaultTenantLogo) {
        this.defaultTenantLogo = defaultTenantLogo;
    }

    public void setAuthenticationService(String authenticationService) {
        this.authenticationService = authenticationService;
    }

    /**
     * Gets the authentication service.
     */
    public String getAuthenticationService() {
        return authenticationService;
    }

    public String getCssdkFilesLocation() {
        return cssdkFilesLocation;
    }

    public void setCssdkFilesLocation(String cssdkFilesLocation) {
        this.cssdkFilesLocation = cssdkFilesLocation;
    }

    public void setJmsClientConfig(String jmsClientConfig) {
        this.jmsClientConfig = jmsClientConfig;
    }

    public String getJmsClientConfig() {
        return jmsClientConfig;
    }

    /**
     * Checks whether more than one JMS client is configured.
     */
    public boolean isClustered() {
        // True only with two or more non-empty comma-separated entries. "a,,b" counts as two, and
        // "a," counts as one.
        if (StringUtils.isNotBlank(jmsClientConfig)) {
            String[] config = StringUtils.split(jmsClientConfig, ",");
            if (!ArrayUtils.isEmpty(config) && config.length > 1) {
                return true;
            }
        }
        return false;
    }
    
	/**
	 * Read from the configuration store on every call, not cached.
	 */
	public String getCompanyName() {
		return getValue(Names.com_pelvaro_cpbm_portal_settings_company_name);
	}
	
	public String getSupportEmailAddress() {
		return getValue(Names.com_pelvaro_cpbm_portal_settings_support_email);
	}

}
