/*
 * Declares how the portal reads its settings. A caller picks a setting by a Names constant and
 * reads it as text, an int or a boolean. The other getters take no argument, apart from
 * getEmailAlias, and each answers one setting or value the portal needs often.
 * ConfigurationService can look a stored setting up by a plain name string or by a Names constant,
 * so the constants here and the setting names in the table have to agree.
 */
package com.galvedex.portal.config;

import java.util.Map;

/**
 * The portal's settings. Values named by Names are kept in the configuration table under the
 * constant's name with each '_' read as '.'.
 */
public interface Configuration {

    /**
     * Only the underscores change and case is kept. For example,
     * com_pelvaro_cpbm_accountManagement_thresholds_maxPaymentAttempts is read as
     * com.pelvaro.cpbm.accountManagement.thresholds.maxPaymentAttempts, and trial_termination as
     * trial.termination. Renaming a constant changes the setting it reads, and a setting whose own
     * name holds an underscore cannot be named here.
     */
    public enum Names {
        com_pelvaro_cpbm_accountManagement_onboarding_default_channel,
        com_pelvaro_cpbm_accountManagement_thresholds_maxPaymentAttempts,
        com_pelvaro_cpbm_accountManagement_thresholds_paymentFailure_suspensionThreshold,
        com_pelvaro_cpbm_accountManagement_thresholds_paymentFailure_terminationThreshold,
        com_pelvaro_cpbm_creditcardfrauddetection_emailthreshold,
        com_pelvaro_cpbm_creditcardfrauddetection_threshold,
        com_pelvaro_cpbm_directory_mode,
        com_pelvaro_cpbm_directory_server_account_class_type,
        com_pelvaro_cpbm_directory_server_account_dn_identifier,
        com_pelvaro_cpbm_directory_server_base_dn,
        com_pelvaro_cpbm_directory_server_channel_class_type,
        com_pelvaro_cpbm_directory_server_channel_dn_identifier,
        com_pelvaro_cpbm_directory_server_is_active_directory,
        com_pelvaro_cpbm_directory_server_manager_dn,
        com_pelvaro_cpbm_directory_server_manager_password,
        com_pelvaro_cpbm_directory_server_url,
        com_pelvaro_cpbm_directory_server_user_additional_attributes,
        com_pelvaro_cpbm_directory_server_user_class_type,
        com_pelvaro_cpbm_directory_server_user_dn_identifier,
        com_pelvaro_cpbm_directory_server_user_email_mapping,
        com_pelvaro_cpbm_directory_server_user_enablement_attributes,
        com_pelvaro_cpbm_directory_server_user_first_name_mapping,
        com_pelvaro_cpbm_directory_server_user_last_name_mapping,
        com_pelvaro_cpbm_directory_server_user_ldap_password,
        com_pelvaro_cpbm_directory_server_user_phone_number_mapping,
        com_pelvaro_cpbm_directory_server_user_username_mapping,
        com_pelvaro_cpbm_portal_addressbook_adminEmail,
        com_pelvaro_cpbm_portal_billing_billingPeriod_type,
        com_pelvaro_cpbm_portal_billing_export_URL,
        com_pelvaro_cpbm_portal_billing_export_directory,
        com_pelvaro_cpbm_portal_billing_generateBillingActivity,
        com_pelvaro_cpbm_portal_billing_generate_InvoiceEmail,
        com_pelvaro_cpbm_portal_billing_hoursIn_month,
        com_pelvaro_cpbm_portal_billing_invoiceHandle_sequence,
        com_pelvaro_cpbm_portal_billing_roundingMode_charge,
        com_pelvaro_cpbm_portal_billing_roundingMode_discount,
        com_pelvaro_cpbm_portal_billing_roundingMode_tax,
        com_pelvaro_cpbm_portal_billing_spendBudget_firstAlert,
        com_pelvaro_cpbm_portal_billing_spendBudget_secondAlert,
        com_pelvaro_cpbm_portal_billing_spendLimit_creditAlert,
        com_pelvaro_cpbm_portal_directory_service_enabled,
        com_pelvaro_cpbm_portal_settings_company_name,
        com_pelvaro_cpbm_portal_settings_context_path,
        com_pelvaro_cpbm_portal_settings_default_timezone,
        com_pelvaro_cpbm_portal_settings_image_path,
        com_pelvaro_cpbm_portal_settings_images_uploadPath,
        com_pelvaro_cpbm_portal_settings_public_host,
        com_pelvaro_cpbm_portal_settings_public_port,
        com_pelvaro_cpbm_portal_settings_public_protocol,
        com_pelvaro_cpbm_portal_settings_record_outgoing_email,
        com_pelvaro_cpbm_portal_settings_services_datapath,
        com_pelvaro_cpbm_portal_settings_support_email,
        com_pelvaro_cpbm_portal_trial_expiry_final_warning,
        com_pelvaro_cpbm_portal_trial_expiry_first_warning,
        com_pelvaro_cpbm_portal_trial_expiry_second_warning,
        com_pelvaro_cpbm_portal_trial_termination_threshold,
        com_pelvaro_cpbm_public_catalog_display,
        com_pelvaro_cpbm_username_duplicate_allowed,
        /**
         * These last three constants lack the com_pelvaro_cpbm prefix. For example, this one maps
         * to integration.forums.jforum.forum.contextPath.
         */
        integration_forums_jforum_forum_contextPath,
        promo_token_email_validation,
        trial_termination;
    }

    /**
     * getValue, getIntValue and getBooleanValue all take the same Names key, so one constant can
     * be read through any of these typed getters.
     */
    public String getValue(Names name);

    public int getIntValue(Names name);

    public boolean getBooleanValue(Names name);

    /**
     * This getter and the rest below take no Names constant, so the implementation alone decides
     * which setting each one reads.
     */
    public String getPublicHost();

    public int getPublicPort();

    public String getContextPath();

    public boolean isSecure();

    public String getDefaultLocale();

    public String getDefaultChannel();

    /**
     * Takes one EmailAlias value, so any new value added to that enum needs an answer here too.
     */
    public String getEmailAlias(EmailAlias alias);

    public long getAuthorizationExpiry();

    public String getPortalSchemaName();

    public String getReportSchemaName();

    public String getTncFileLocation();

    public boolean isAutoPayWithCapture();

    public Map<String, String> getDashboardStatsMapping();

}
