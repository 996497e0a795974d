-- Runs after Hibernate has built or updated the schema.
-- business_transactions.discriminator_id holds a tenant, subscription or service instance id, as the
-- transaction type says; the mapping gives it one foreign key per target, which no row can satisfy
-- together, so they are dropped.
ALTER TABLE business_transactions DROP FOREIGN KEY IF EXISTS FK25B9CB74377CB00B;
ALTER TABLE business_transactions DROP FOREIGN KEY IF EXISTS FK25B9CB7487124CB8;
ALTER TABLE business_transactions DROP FOREIGN KEY IF EXISTS FK25B9CB749D4A7B98;
