package com.galvedex.persistence;

import com.galvedex.model.CustomField;

/**
 * The stored custom field values of tenants, users and subscriptions.
 */
public interface CustomFieldDAO extends GenericDAO<CustomField> {
}
