-- Runs after Hibernate has built or updated the schema.
-- business_transactions.discriminator_id holds a tenant, subscription or service instance id, as the
-- transaction type says; the mapping gives it one foreign key per target, which no row can satisfy
-- together, so they are dropped.
ALTER TABLE business_transactions DROP FOREIGN KEY IF EXISTS FK25B9CB74377CB00B;
ALTER TABLE business_transactions DROP FOREIGN KEY IF EXISTS FK25B9CB7487124CB8;
ALTER TABLE business_transactions DROP FOREIGN KEY IF EXISTS FK25B9CB749D4A7B98;

-- The message table that the messageSource bean reads through its JDBC message provider.
CREATE TABLE IF NOT EXISTS `Message` (
  `basename` VARCHAR(255) NOT NULL,
  `language` VARCHAR(8),
  `country` VARCHAR(8),
  `variant` VARCHAR(32),
  `key` VARCHAR(255) NOT NULL,
  `message` TEXT,
  KEY (`basename`)
);
