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

-- the invoice handle sequence named by com.pelvaro.cpbm.portal.billing.invoiceHandle.sequence
INSERT IGNORE INTO sequences (name, value, increment_by, min_value, max_value, pattern, rotate) VALUES ('invoice_handle', 0, 1, 1, 99999999, 'INV-########', 0);

-- one row for every setting that the code reads
INSERT IGNORE INTO configurations (name, value, currently_encrypted, encryption_required) VALUES
  ('com.pelvaro.cpbm.accountManagement.onboarding.default.channel', 'Default', 0, 0),
  ('com.pelvaro.cpbm.accountManagement.thresholds.maxPaymentAttempts', '3', 0, 0),
  ('com.pelvaro.cpbm.accountManagement.thresholds.paymentFailure.suspensionThreshold', '10', 0, 0),
  ('com.pelvaro.cpbm.accountManagement.thresholds.paymentFailure.terminationThreshold', '30', 0, 0),
  ('com.pelvaro.cpbm.creditcardfrauddetection.emailthreshold', '50', 0, 0),
  ('com.pelvaro.cpbm.creditcardfrauddetection.threshold', '75', 0, 0),
  ('com.pelvaro.cpbm.directory.mode', 'pull', 0, 0),
  ('com.pelvaro.cpbm.directory.server.account.class.type', 'top;organizationalUnit', 0, 0),
  ('com.pelvaro.cpbm.directory.server.account.dn.identifier', 'ou', 0, 0),
  ('com.pelvaro.cpbm.directory.server.base.dn', 'dc=cloudportal,dc=local', 0, 0),
  ('com.pelvaro.cpbm.directory.server.channel.class.type', 'top;organizationalUnit', 0, 0),
  ('com.pelvaro.cpbm.directory.server.channel.dn.identifier', 'ou', 0, 0),
  ('com.pelvaro.cpbm.directory.server.is.active.directory', 'false', 0, 0),
  ('com.pelvaro.cpbm.directory.server.manager.dn', 'cn=Directory Manager', 0, 0),
  ('com.pelvaro.cpbm.directory.server.manager.password', 'secret', 0, 1),
  ('com.pelvaro.cpbm.directory.server.url', 'ldap://127.0.0.1:10389', 0, 0),
  ('com.pelvaro.cpbm.directory.server.user.additional.attributes', '', 0, 0),
  ('com.pelvaro.cpbm.directory.server.user.class.type', 'top;account;extensibleObject', 0, 0),
  ('com.pelvaro.cpbm.directory.server.user.dn.identifier', 'uid', 0, 0),
  ('com.pelvaro.cpbm.directory.server.user.email.mapping', 'mail', 0, 0),
  ('com.pelvaro.cpbm.directory.server.user.enablement.attributes', '', 0, 0),
  ('com.pelvaro.cpbm.directory.server.user.first.name.mapping', 'givenName', 0, 0),
  ('com.pelvaro.cpbm.directory.server.user.last.name.mapping', 'sn', 0, 0),
  ('com.pelvaro.cpbm.directory.server.user.ldap.password', 'userPassword', 0, 0),
  ('com.pelvaro.cpbm.directory.server.user.phone.number.mapping', 'telephoneNumber', 0, 0),
  ('com.pelvaro.cpbm.directory.server.user.username.mapping', 'uid', 0, 0),
  ('com.pelvaro.cpbm.portal.addressbook.adminEmail', 'admin@localhost', 0, 0),
  ('com.pelvaro.cpbm.portal.billing.billingPeriod.type', '1', 0, 0),
  ('com.pelvaro.cpbm.portal.billing.export.URL', 'ftp://127.0.0.1:2121', 0, 0),
  ('com.pelvaro.cpbm.portal.billing.export.directory', '/tmp/cloud_portal/billing_export', 0, 0),
  ('com.pelvaro.cpbm.portal.billing.generateBillingActivity', 'N', 0, 0),
  ('com.pelvaro.cpbm.portal.billing.generate.InvoiceEmail', 'true', 0, 0),
  ('com.pelvaro.cpbm.portal.billing.hoursIn.month', '720', 0, 0),
  ('com.pelvaro.cpbm.portal.billing.invoiceHandle.sequence', 'invoice_handle', 0, 0),
  ('com.pelvaro.cpbm.portal.billing.roundingMode.charge', 'HALF_UP', 0, 0),
  ('com.pelvaro.cpbm.portal.billing.roundingMode.discount', 'HALF_UP', 0, 0),
  ('com.pelvaro.cpbm.portal.billing.roundingMode.tax', 'HALF_UP', 0, 0),
  ('com.pelvaro.cpbm.portal.billing.spendBudget.firstAlert', '75', 0, 0),
  ('com.pelvaro.cpbm.portal.billing.spendBudget.secondAlert', '90', 0, 0),
  ('com.pelvaro.cpbm.portal.billing.spendLimit.creditAlert', '80', 0, 0),
  ('com.pelvaro.cpbm.portal.directory.service.enabled', 'false', 0, 0),
  ('com.pelvaro.cpbm.portal.settings.company.name', 'Cloud Portal', 0, 0),
  ('com.pelvaro.cpbm.portal.settings.context.path', '/portal', 0, 0),
  ('com.pelvaro.cpbm.portal.settings.default.timezone', 'UTC', 0, 0),
  ('com.pelvaro.cpbm.portal.settings.image.path', '/portal/images', 0, 0),
  ('com.pelvaro.cpbm.portal.settings.images.uploadPath', '/tmp/cloud_portal/images', 0, 0),
  ('com.pelvaro.cpbm.portal.settings.public.host', '127.0.0.1', 0, 0),
  ('com.pelvaro.cpbm.portal.settings.public.port', '8080', 0, 0),
  ('com.pelvaro.cpbm.portal.settings.public.protocol', 'http', 0, 0),
  ('com.pelvaro.cpbm.portal.settings.record.outgoing.email', 'true', 0, 0),
  ('com.pelvaro.cpbm.portal.settings.services.datapath', '/tmp/cloud_portal/services', 0, 0),
  ('com.pelvaro.cpbm.portal.settings.support.email', 'support@localhost', 0, 0),
  ('com.pelvaro.cpbm.portal.trial.expiry.final.warning', '1', 0, 0),
  ('com.pelvaro.cpbm.portal.trial.expiry.first.warning', '7', 0, 0),
  ('com.pelvaro.cpbm.portal.trial.expiry.second.warning', '3', 0, 0),
  ('com.pelvaro.cpbm.portal.trial.termination.threshold', '7', 0, 0),
  ('com.pelvaro.cpbm.public.catalog.display', 'false', 0, 0),
  ('com.pelvaro.cpbm.username.duplicate.allowed', 'false', 0, 0),
  ('integration.forums.jforum.forum.contextPath', '/forums', 0, 0),
  ('promo.token.email.validation', 'off', 0, 0),
  ('trial.termination', '30', 0, 0),
  ('com.pelvaro.cpbm.channel.enable.caching', 'false', 0, 0),
  ('com.pelvaro.cpbm.api.date.format', 'yyyy-MM-dd''T''HH:mm:ssZ', 0, 0);

SET FOREIGN_KEY_CHECKS = 1;
