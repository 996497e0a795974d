-- The tables of the ACL service (aclService bean) that keeps the grants PrivilegeService makes on tenants and users.
CREATE TABLE IF NOT EXISTS acl_sid (
  id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT PRIMARY KEY,
  principal BOOLEAN NOT NULL,
  sid VARCHAR(100) NOT NULL,
  UNIQUE KEY uk_acl_sid (sid, principal)
) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS acl_class (
  id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT PRIMARY KEY,
  class VARCHAR(255) NOT NULL,
  UNIQUE KEY uk_acl_class (class)
) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS acl_object_identity (
  id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT PRIMARY KEY,
  object_id_class BIGINT UNSIGNED NOT NULL,
  object_id_identity BIGINT NOT NULL,
  parent_object BIGINT UNSIGNED,
  owner_sid BIGINT UNSIGNED,
  entries_inheriting BOOLEAN NOT NULL,
  UNIQUE KEY uk_acl_object_identity (object_id_class, object_id_identity),
  FOREIGN KEY (parent_object) REFERENCES acl_object_identity (id),
  FOREIGN KEY (object_id_class) REFERENCES acl_class (id),
  FOREIGN KEY (owner_sid) REFERENCES acl_sid (id)
) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS acl_entry (
  id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT PRIMARY KEY,
  acl_object_identity BIGINT UNSIGNED NOT NULL,
  ace_order INTEGER NOT NULL,
  sid BIGINT UNSIGNED NOT NULL,
  mask INTEGER UNSIGNED NOT NULL,
  granting BOOLEAN NOT NULL,
  audit_success BOOLEAN NOT NULL,
  audit_failure BOOLEAN NOT NULL,
  UNIQUE KEY uk_acl_entry (acl_object_identity, ace_order),
  FOREIGN KEY (acl_object_identity) REFERENCES acl_object_identity (id),
  FOREIGN KEY (sid) REFERENCES acl_sid (id)
) ENGINE=InnoDB;
