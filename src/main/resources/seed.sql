-- Seed rows the program looks up by fixed id or name. Runs at every start; rows already there are kept.
SET FOREIGN_KEY_CHECKS = 0;

INSERT IGNORE INTO currency_value (id, currency_code, currency_name, conversion_factor, active) VALUES (1, 'USD', 'US Dollar', 1.0, 1);

-- account types (credit_exposure_breach: 0 ALERT, 3 SUSPEND; payment_modes: 1 INVOICE)
INSERT IGNORE INTO account_types (id, name, trial, credit_exposure_breach, auto_pay_required, deposit_required, instantpay_required, pre_auth_required, notional_billing, payment_modes, account_restriction_grace_period) VALUES
  (1, 'System', 0, 0, 0, 0, 0, 0, 1, 1, 0),
  (2, 'Retail', 0, 3, 1, 0, 0, 0, 0, 1, 5),
  (3, 'Corporate', 0, 0, 0, 0, 0, 0, 0, 1, 15),
  (4, 'Trial', 1, 3, 0, 0, 0, 0, 0, 1, 0);
INSERT IGNORE INTO account_type_credit_exposure_limits (account_type_id, currency_code, amount) VALUES (2, 'USD', 1000), (3, 'USD', 10000), (4, 'USD', 100);

-- profiles (scope: 0 GLOBAL_ADMIN, 1 GLOBAL, 2 TENANT_ADMIN, 3 TENANT) and the authorities they grant
INSERT IGNORE INTO profiles (id, name, scope, default_profile) VALUES
  (1, 'root', 0, 0), (2, 'Portal System', 0, 0), (3, 'Ops Admin', 0, 0), (4, 'Billing Admin', 1, 0),
  (5, 'Tenant Admin', 2, 1), (6, 'Tenant User', 3, 1);
INSERT IGNORE INTO authorities (id, authority, scope) VALUES
  (1, 'ROLE_ACCOUNT_CRUD', 1), (2, 'ROLE_PRODUCT_CRUD', 1), (3, 'ROLE_FINANCE_CRUD', 1), (4, 'ROLE_PROFILE_CRUD', 1),
  (5, 'ROLE_ACCOUNT_ADMIN', 2), (6, 'ROLE_ACCOUNT_BILLING_ADMIN', 2), (7, 'ROLE_USER', 3);
INSERT IGNORE INTO profile_authorities (id, profile_id, authority_id) VALUES
  (1, 1, 1), (2, 1, 2), (3, 1, 3), (4, 1, 4), (5, 1, 7),
  (6, 2, 1), (7, 2, 2), (8, 2, 3), (9, 2, 4), (10, 2, 7),
  (11, 3, 1), (12, 3, 2), (13, 3, 4), (14, 3, 7),
  (15, 4, 1), (16, 4, 3), (17, 4, 7),
  (18, 5, 5), (19, 5, 6), (20, 5, 7),
  (21, 6, 7);

-- the default channel, its catalog and currency
INSERT IGNORE INTO catalogs (id, name, code, description, created_by) VALUES (1, 'Default', 'default', 'The default catalog', 1);
INSERT IGNORE INTO supported_currencies (id, catalog_id, currency_value_id, created_by) VALUES (1, 1, 1, 1);
INSERT IGNORE INTO channels (id, uuid, name, code, description, catalog_id) VALUES (1, '8a3c7e1e-5d2b-4c61-9f0e-000000000001', 'Default', 'default', 'The default channel', 1);

-- the system tenant (state 1 ACTIVE) with its root owner, and the portal system user
INSERT IGNORE INTO tenants (id, uuid, name, account_id, state, account_type_id, currency, owner_id, source_channel_id, created_at, payment_alerts_counter) VALUES
  (1, '8a3c7e1e-5d2b-4c61-9f0e-000000000101', 'System', '1', 1, 1, 1, 1, 1, NOW(), 0);
INSERT IGNORE INTO users (id, uuid, username, first_name, last_name, email, tenant_id, profile_id, enabled, locked, email_verified, trial, failed_login_attempts, time_zone) VALUES
  (1, '8a3c7e1e-5d2b-4c61-9f0e-000000000201', 'root', 'Root', 'User', 'root@localhost', 1, 1, 1, 0, 1, 0, 0, 'UTC'),
  (2, '8a3c7e1e-5d2b-4c61-9f0e-000000000202', 'portal', 'Portal', 'System', 'portal@localhost', 1, 2, 1, 0, 1, 0, 0, 'UTC');

-- the invoice handle sequence named by com.pelvaro.cpbm.portal.billing.invoiceHandle.sequence, and the one that numbers custom reports
INSERT IGNORE INTO sequences (name, value, increment_by, min_value, max_value, pattern, rotate) VALUES ('invoice_handle', 0, 1, 1, 99999999, 'INV-########', 0);
INSERT IGNORE INTO sequences (name, value, increment_by, min_value, max_value, pattern, rotate) VALUES ('custom_report', 0, 1, 1, 99999999, '########', 0);

-- one row for every setting that the code reads
INSERT IGNORE INTO configurations (name, value, currently_encrypted, encryption_required, java_type, validator_hint) VALUES
  ('com.pelvaro.cpbm.accountManagement.onboarding.default.channel', 'Default', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.accountManagement.thresholds.maxPaymentAttempts', '3', 0, 0, 'java.math.BigDecimal', '[0-9]+'),
  ('com.pelvaro.cpbm.accountManagement.thresholds.paymentFailure.suspensionThreshold', '10', 0, 0, 'java.math.BigDecimal', '[0-9]+'),
  ('com.pelvaro.cpbm.accountManagement.thresholds.paymentFailure.terminationThreshold', '30', 0, 0, 'java.math.BigDecimal', '[0-9]+'),
  ('com.pelvaro.cpbm.creditcardfrauddetection.emailthreshold', '75', 0, 0, 'java.math.BigDecimal', NULL),
  ('com.pelvaro.cpbm.creditcardfrauddetection.threshold', '50', 0, 0, 'java.math.BigDecimal', NULL),
  ('com.pelvaro.cpbm.directory.mode', 'pull', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.directory.server.account.class.type', 'top;organizationalUnit', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.directory.server.account.dn.identifier', 'ou', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.directory.server.base.dn', 'dc=cloudportal,dc=local', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.directory.server.channel.class.type', 'top;organizationalUnit', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.directory.server.channel.dn.identifier', 'ou', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.directory.server.is.active.directory', 'false', 0, 0, 'java.lang.Boolean', NULL),
  ('com.pelvaro.cpbm.directory.server.manager.dn', 'cn=Directory Manager', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.directory.server.manager.password', 'secret', 0, 1, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.directory.server.url', 'ldap://127.0.0.1:10389', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.directory.server.user.additional.attributes', '', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.directory.server.user.class.type', 'top;account;extensibleObject', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.directory.server.user.dn.identifier', 'uid', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.directory.server.user.email.mapping', 'mail', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.directory.server.user.enablement.attributes', '', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.directory.server.user.first.name.mapping', 'givenName', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.directory.server.user.last.name.mapping', 'sn', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.directory.server.user.ldap.password', 'userPassword', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.directory.server.user.phone.number.mapping', 'telephoneNumber', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.directory.server.user.username.mapping', 'uid', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.portal.addressbook.adminEmail', 'admin@localhost', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.portal.billing.billingPeriod.type', '1', 0, 0, 'java.math.BigDecimal', '[0-9]+'),
  ('com.pelvaro.cpbm.portal.billing.export.URL', 'ftp://127.0.0.1:2121', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.portal.billing.export.directory', '/tmp/cloud_portal/billing_export', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.portal.billing.generateBillingActivity', 'N', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.portal.billing.generate.InvoiceEmail', 'true', 0, 0, 'java.lang.Boolean', NULL),
  ('com.pelvaro.cpbm.portal.billing.hoursIn.month', '720', 0, 0, 'java.math.BigDecimal', '[0-9]+'),
  ('com.pelvaro.cpbm.portal.billing.invoiceHandle.sequence', 'invoice_handle', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.portal.billing.roundingMode.charge', 'HALF_UP', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.portal.billing.roundingMode.discount', 'HALF_UP', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.portal.billing.roundingMode.tax', 'HALF_UP', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.portal.billing.spendBudget.firstAlert', '75', 0, 0, 'java.math.BigDecimal', '[0-9]+'),
  ('com.pelvaro.cpbm.portal.billing.spendBudget.secondAlert', '90', 0, 0, 'java.math.BigDecimal', '[0-9]+'),
  ('com.pelvaro.cpbm.portal.billing.spendLimit.creditAlert', '80', 0, 0, 'java.math.BigDecimal', '[0-9]+'),
  ('com.pelvaro.cpbm.portal.directory.service.enabled', 'false', 0, 0, 'java.lang.Boolean', NULL),
  ('com.pelvaro.cpbm.portal.settings.company.name', 'Cloud Portal', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.portal.settings.context.path', '/portal', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.portal.settings.default.timezone', 'UTC', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.portal.settings.image.path', '/portal/images', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.portal.settings.images.uploadPath', '/tmp/cloud_portal/images', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.portal.settings.public.host', '127.0.0.1', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.portal.settings.public.port', '8080', 0, 0, 'java.math.BigDecimal', '[0-9]+'),
  ('com.pelvaro.cpbm.portal.settings.public.protocol', 'http', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.portal.settings.record.outgoing.email', 'true', 0, 0, 'java.lang.Boolean', NULL),
  ('com.pelvaro.cpbm.portal.settings.services.datapath', '/tmp/cloud_portal/services', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.portal.settings.support.email', 'support@localhost', 0, 0, 'java.lang.String', NULL),
  ('com.pelvaro.cpbm.portal.trial.expiry.final.warning', '1', 0, 0, 'java.math.BigDecimal', '[0-9]+'),
  ('com.pelvaro.cpbm.portal.trial.expiry.first.warning', '7', 0, 0, 'java.math.BigDecimal', '[0-9]+'),
  ('com.pelvaro.cpbm.portal.trial.expiry.second.warning', '3', 0, 0, 'java.math.BigDecimal', '[0-9]+'),
  ('com.pelvaro.cpbm.portal.trial.termination.threshold', '7', 0, 0, 'java.math.BigDecimal', '[0-9]+'),
  ('com.pelvaro.cpbm.public.catalog.display', 'false', 0, 0, 'java.lang.Boolean', NULL),
  ('com.pelvaro.cpbm.username.duplicate.allowed', 'false', 0, 0, 'java.lang.Boolean', NULL),
  ('integration.forums.jforum.forum.contextPath', '/forums', 0, 0, 'java.lang.String', NULL),
  ('promo.token.email.validation', 'off', 0, 0, 'java.lang.String', NULL),
  ('trial.termination', '30', 0, 0, 'java.math.BigDecimal', '[0-9]+'),
  ('com.pelvaro.cpbm.channel.enable.caching', 'false', 0, 0, 'java.lang.Boolean', NULL),
  ('com.pelvaro.cpbm.api.date.format', 'yyyy-MM-dd''T''HH:mm:ssZ', 0, 0, 'java.lang.String', NULL);

SET FOREIGN_KEY_CHECKS = 1;

-- BEGIN email templates: one row per template name for the default locale en_US, added only where no row
-- for that name and locale exists. template_name_locale is the resource name the velocity engine loads.
-- EmailService adds imageURL and baseURL to every mail model and takes the subject from email.subject.<name in lower case>
-- unless the model holds one; INVOICE_PDF_TEMPLATE is the invoice PDF's page, rendered by EmailTemplateService.
INSERT INTO email_templates (template_name, locale, template_name_locale, template_text) SELECT 'CREDIT_EXPOSURE_MARKER_LEVEL', 'en_US', 'CREDIT_EXPOSURE_MARKER_LEVEL_en_US', '<p>Account $tenant.name ($tenant.accountId) reached a new credit exposure level. Current usage: $currentUsage</p>' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM email_templates WHERE template_name = 'CREDIT_EXPOSURE_MARKER_LEVEL' AND locale = 'en_US');
INSERT INTO email_templates (template_name, locale, template_name_locale, template_text) SELECT 'CREDIT_LIMIT_BREACH_ALERT', 'en_US', 'CREDIT_LIMIT_BREACH_ALERT_en_US', '<p>Account $tenant.name ($tenant.accountId) crossed its credit limit.</p>' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM email_templates WHERE template_name = 'CREDIT_LIMIT_BREACH_ALERT' AND locale = 'en_US');
INSERT INTO email_templates (template_name, locale, template_name_locale, template_text) SELECT 'CREDIT_LIMIT_CREDIT_NOTIFY', 'en_US', 'CREDIT_LIMIT_CREDIT_NOTIFY_en_US', '<p>Account $tenant.name ($tenant.accountId) has used $percentConsumption% of its credit limit (alert level $threshold%).</p>' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM email_templates WHERE template_name = 'CREDIT_LIMIT_CREDIT_NOTIFY' AND locale = 'en_US');
INSERT INTO email_templates (template_name, locale, template_name_locale, template_text) SELECT 'CREDIT_LIMIT_CROSSED_SERVICE_SUSPENDED', 'en_US', 'CREDIT_LIMIT_CROSSED_SERVICE_SUSPENDED_en_US', '<p>Dear $user.firstName $user.lastName,</p><p>your account $tenant.name crossed its credit limit and its services are suspended.</p>' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM email_templates WHERE template_name = 'CREDIT_LIMIT_CROSSED_SERVICE_SUSPENDED' AND locale = 'en_US');
INSERT INTO email_templates (template_name, locale, template_name_locale, template_text) SELECT 'CREDIT_LIMIT_CROSSED_SERVICE_SUSPENDED_NOTIFICATION', 'en_US', 'CREDIT_LIMIT_CROSSED_SERVICE_SUSPENDED_NOTIFICATION_en_US', '<p>The services of account $tenant.name ($tenant.accountId) are suspended: the account crossed its credit limit.</p>' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM email_templates WHERE template_name = 'CREDIT_LIMIT_CROSSED_SERVICE_SUSPENDED_NOTIFICATION' AND locale = 'en_US');
INSERT INTO email_templates (template_name, locale, template_name_locale, template_text) SELECT 'CREDIT_LIMIT_WARNING', 'en_US', 'CREDIT_LIMIT_WARNING_en_US', '<p>Dear $user.firstName $user.lastName,</p><p>your account has used $percentConsumption% of its credit limit (alert level $threshold%).</p>' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM email_templates WHERE template_name = 'CREDIT_LIMIT_WARNING' AND locale = 'en_US');
INSERT INTO email_templates (template_name, locale, template_name_locale, template_text) SELECT 'SPEND_BUDGET_WARNING', 'en_US', 'SPEND_BUDGET_WARNING_en_US', '<p>Dear $user.firstName $user.lastName,</p><p>you have used $percentConsumption% of your spend budget (alert level $threshold%).</p>' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM email_templates WHERE template_name = 'SPEND_BUDGET_WARNING' AND locale = 'en_US');
INSERT INTO email_templates (template_name, locale, template_name_locale, template_text) SELECT 'PAYMENT_FAILED', 'en_US', 'PAYMENT_FAILED_en_US', '<p>Dear $user.firstName $user.lastName,</p><p>the payment for your account $tenant.name failed. Please update your billing information at <a href="$updateBillingLink">$updateBillingLink</a>. Otherwise the account is restricted after $restricteddays days and suspended after $suspendeddays days.</p>' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM email_templates WHERE template_name = 'PAYMENT_FAILED' AND locale = 'en_US');
INSERT INTO email_templates (template_name, locale, template_name_locale, template_text) SELECT 'PAYMENT_FAILED_NOTIFY', 'en_US', 'PAYMENT_FAILED_NOTIFY_en_US', '<p>$body</p><p>Account: $tenant.name ($tenant.accountId), owner $user.username</p>' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM email_templates WHERE template_name = 'PAYMENT_FAILED_NOTIFY' AND locale = 'en_US');
INSERT INTO email_templates (template_name, locale, template_name_locale, template_text) SELECT 'JOB_FAILED', 'en_US', 'JOB_FAILED_en_US', '<p>Batch job $jobName on $hostname did not complete successfully.</p><p>$!desc</p><p>Started $!startTime, ended $!endTime</p>' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM email_templates WHERE template_name = 'JOB_FAILED' AND locale = 'en_US');
INSERT INTO email_templates (template_name, locale, template_name_locale, template_text) SELECT 'JOB_WARNING', 'en_US', 'JOB_WARNING_en_US', '<p>Batch job $jobName on $hostname ended with a warning.</p><p>$!desc</p><p>Started $!startTime, ended $!endTime</p>' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM email_templates WHERE template_name = 'JOB_WARNING' AND locale = 'en_US');
INSERT INTO email_templates (template_name, locale, template_name_locale, template_text) SELECT 'INVOICE_PDF_TEMPLATE', 'en_US', 'INVOICE_PDF_TEMPLATE_en_US', '<?xml version="1.0" encoding="UTF-8"?><!DOCTYPE html PUBLIC "-//W3C//DTD XHTML 1.0 Strict//EN" "http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd"><html xmlns="http://www.w3.org/1999/xhtml"><head><title>Invoice</title></head><body><h1>Invoice</h1><p>Account: $accountStatement.tenant.name ($accountStatement.tenant.accountId)</p><p>Billing period: $date.format("yyyy-MM-dd", $accountStatement.billingPeriodStartDate) to $date.format("yyyy-MM-dd", $accountStatement.billingPeriodEndDate)</p><table><tr><td>Balance forward</td><td>$!numberTool.format("0.00", $accountStatement.balanceForwardAmount)</td></tr><tr><td>Charges</td><td>$!numberTool.format("0.00", $accountStatement.finalCharges)</td></tr><tr><td>Amount to be settled</td><td>$!numberTool.format("0.00", $accountStatement.amountToBeSettled) $!accountStatement.currency.currencyCode</td></tr></table></body></html>' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM email_templates WHERE template_name = 'INVOICE_PDF_TEMPLATE' AND locale = 'en_US');
INSERT INTO email_templates (template_name, locale, template_name_locale, template_text) SELECT 'INVOICE_EMAIL', 'en_US', 'INVOICE_EMAIL_en_US', '<p>Dear $user.firstName $user.lastName,</p><p>attached is the invoice of your account for $!billingStartDate to $!billingEndDate.</p>' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM email_templates WHERE template_name = 'INVOICE_EMAIL' AND locale = 'en_US');
INSERT INTO email_templates (template_name, locale, template_name_locale, template_text) SELECT 'VERIFY_EMAIL', 'en_US', 'VERIFY_EMAIL_en_US', '<p>Dear $user.firstName $user.lastName,</p><p>please verify your email address for the user $user.username: <a href="${baseURL}/portal/verify_email?a=$authorization&amp;i=$user.id&amp;t=$generationTime">verify</a></p>' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM email_templates WHERE template_name = 'VERIFY_EMAIL' AND locale = 'en_US');
INSERT INTO email_templates (template_name, locale, template_name_locale, template_text) SELECT 'RESET_PASSWORD', 'en_US', 'RESET_PASSWORD_en_US', '<p>Dear $user.firstName $user.lastName,</p><p>a password reset was requested for the user $user.username: <a href="${baseURL}/portal/reset_password?a=$authorization&amp;i=$user.id&amp;t=$generationTime">choose a new password</a></p>' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM email_templates WHERE template_name = 'RESET_PASSWORD' AND locale = 'en_US');
INSERT INTO email_templates (template_name, locale, template_name_locale, template_text) SELECT 'USER_WELCOME', 'en_US', 'USER_WELCOME_en_US', '<p>Dear $user.firstName $user.lastName,</p><p>the user $user.username was created for you in the account $user.tenant.name. Please verify your email address: <a href="${baseURL}/portal/verify_email?a=$authorization&amp;i=$user.id&amp;t=$generationTime">verify</a></p>#if($customEmailInfo)#foreach($entry in $customEmailInfo.entrySet())<p>$entry.key: $entry.value</p>#end#end' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM email_templates WHERE template_name = 'USER_WELCOME' AND locale = 'en_US');
INSERT INTO email_templates (template_name, locale, template_name_locale, template_text) SELECT 'USER_ACTIVATE', 'en_US', 'USER_ACTIVATE_en_US', '<p>Dear $user.firstName $user.lastName,</p><p>your user $user.username is activated. You can log in at <a href="${baseURL}">${baseURL}</a>.</p>' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM email_templates WHERE template_name = 'USER_ACTIVATE' AND locale = 'en_US');
INSERT INTO email_templates (template_name, locale, template_name_locale, template_text) SELECT 'USER_DEACTIVATE', 'en_US', 'USER_DEACTIVATE_en_US', '<p>Dear $user.firstName $user.lastName,</p><p>your user $user.username is deactivated.</p>' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM email_templates WHERE template_name = 'USER_DEACTIVATE' AND locale = 'en_US');
INSERT INTO email_templates (template_name, locale, template_name_locale, template_text) SELECT 'VERIFY_ALERT_EMAIL', 'en_US', 'VERIFY_ALERT_EMAIL_en_US', '<p>$user.firstName $user.lastName ($user.username) added this address for alert mails. Please verify it: <a href="${baseURL}/portal/verify_alert_email?a=$authorization&amp;i=$user.id&amp;t=$generationTime&amp;p=$userAlertPreferences.id">verify</a></p>' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM email_templates WHERE template_name = 'VERIFY_ALERT_EMAIL' AND locale = 'en_US');
INSERT INTO email_templates (template_name, locale, template_name_locale, template_text) SELECT 'TRIAL_EXPIRY_WARNING', 'en_US', 'TRIAL_EXPIRY_WARNING_en_US', '<p>Dear $user.firstName $user.lastName,</p><p>the trial of your account $tenant.name expires on $trialAccount.expiryDate.</p>' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM email_templates WHERE template_name = 'TRIAL_EXPIRY_WARNING' AND locale = 'en_US');
INSERT INTO email_templates (template_name, locale, template_name_locale, template_text) SELECT 'PROMOTION_TOKEN', 'en_US', 'PROMOTION_TOKEN_en_US', '<p>Dear $!signup.name,</p><p>sign up with your promotion at <a href="$url">$url</a></p>' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM email_templates WHERE template_name = 'PROMOTION_TOKEN' AND locale = 'en_US');
INSERT INTO email_templates (template_name, locale, template_name_locale, template_text) SELECT 'SEND_REPORT', 'en_US', 'SEND_REPORT_en_US', '<p>$user.firstName $user.lastName sent you the report $!title.</p>#if($url)<p><a href="$url">$url</a></p>#end' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM email_templates WHERE template_name = 'SEND_REPORT' AND locale = 'en_US');
-- END email templates

-- BEGIN task templates: the details of a workflow task, named by TaskServiceImpl.getDetails as TASK_<business transaction
-- type>_<task type>, upper-cased; one for the approval task of each business transaction type, for the default locale en_US.
INSERT INTO email_templates (template_name, locale, template_name_locale, template_text) SELECT 'TASK_TENANTSTATECHANGE_APPROVAL', 'en_US', 'TASK_TENANTSTATECHANGE_APPROVAL_en_US', '<p>Approve the change of account $tenant.name from $businessTransaction.tenantInitialState to $businessTransaction.tenantTargetState.</p>' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM email_templates WHERE template_name = 'TASK_TENANTSTATECHANGE_APPROVAL' AND locale = 'en_US');
INSERT INTO email_templates (template_name, locale, template_name_locale, template_text) SELECT 'TASK_SUBSCRIPTIONACTIVATION_APPROVAL', 'en_US', 'TASK_SUBSCRIPTIONACTIVATION_APPROVAL_en_US', '<p>Approve the activation of subscription $subscription.id ($!subscription.productBundle.name) of account $tenant.name.</p>' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM email_templates WHERE template_name = 'TASK_SUBSCRIPTIONACTIVATION_APPROVAL' AND locale = 'en_US');
INSERT INTO email_templates (template_name, locale, template_name_locale, template_text) SELECT 'TASK_CLOUDSERVICEACTIVATION_APPROVAL', 'en_US', 'TASK_CLOUDSERVICEACTIVATION_APPROVAL_en_US', '<p>Approve the activation of service instance $!serviceInstance.name for account $tenant.name.</p>' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM email_templates WHERE template_name = 'TASK_CLOUDSERVICEACTIVATION_APPROVAL' AND locale = 'en_US');
INSERT INTO email_templates (template_name, locale, template_name_locale, template_text) SELECT 'TASK_PAYMENTINFOCHANGE_APPROVAL', 'en_US', 'TASK_PAYMENTINFOCHANGE_APPROVAL_en_US', '<p>Approve the change of the payment information of account $tenant.name.</p>' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM email_templates WHERE template_name = 'TASK_PAYMENTINFOCHANGE_APPROVAL' AND locale = 'en_US');
INSERT INTO email_templates (template_name, locale, template_name_locale, template_text) SELECT 'TASK_TENANTACCOUNTTYPECONVERSION_APPROVAL', 'en_US', 'TASK_TENANTACCOUNTTYPECONVERSION_APPROVAL_en_US', '<p>Approve the conversion of account $tenant.name from $!businessTransaction.accountTypeInitial.name to $!businessTransaction.accountType.name.</p>' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM email_templates WHERE template_name = 'TASK_TENANTACCOUNTTYPECONVERSION_APPROVAL' AND locale = 'en_US');
-- END task templates

-- BEGIN catalog: the reference price book's revisions (no catalog) and the Default catalog's, each one
-- current and one planned (the open revision, no start date yet); the Default channel's revisions tied to
-- the reference price book's current one; the product category and the charge recurrence frequencies
-- that products and bundles look up by id and by name.
INSERT IGNORE INTO revisions (id, catalog_id, start_date, end_date, created_by) VALUES
  (1, NULL, '2000-01-01', NULL, 1), (2, NULL, NULL, NULL, 1), (3, 1, '2000-01-01', NULL, 1), (4, 1, NULL, NULL, 1);
INSERT IGNORE INTO channel_reference_catalog_revisions (id, channel_id, channel_revision_id, reference_catalog_revision_id) VALUES
  (1, 1, 3, 1), (2, 1, 4, 1);
INSERT IGNORE INTO categories (id) VALUES (1);
INSERT IGNORE INTO charge_recurrence_frequencies (id, name, display_name, frequency_in_months) VALUES
  (1, 'NONE', 'None', 0), (2, 'MONTHLY', 'Monthly', 1);
-- END catalog

-- BEGIN acl role permissions: the rights PrivilegeService grants a role on each new tenant (acl_object 0) or user (1);
-- permission_mask 1 READ, 3 READ and WRITE. Finance reads every tenant's billing and its users' invoices; account
-- administrators (global and of a tenant) manage users; a tenant's billing administrator reads its users' invoices.
INSERT IGNORE INTO acl_role_permissions (id, authority, acl_object, permission_mask) VALUES
  (1, 'ROLE_FINANCE_CRUD', 0, 1),
  (2, 'ROLE_FINANCE_CRUD', 1, 1),
  (3, 'ROLE_ACCOUNT_CRUD', 1, 3),
  (4, 'ROLE_ACCOUNT_ADMIN', 1, 3),
  (5, 'ROLE_ACCOUNT_BILLING_ADMIN', 1, 1);
-- END acl role permissions
