package com.galvedex.internal.service;

import java.util.Map;

import com.galvedex.model.CustomField;
import com.galvedex.model.Customizable;

/**
 * Loads and stores the custom fields of tenants, users and subscriptions.
 */
public interface CustomFieldService {

    /**
     * Fills the custom field map of the entity from the stored custom fields.
     */
    void populateCustomFields(Customizable customizable);

    /**
     * Takes CustomField objects keyed by string. detectAndSaveChangesInCustomField takes raw
     * string values instead.
     */
    void updateOrCreateCustomField(Map<String, CustomField> customFieldInfo);

    void detectAndSaveChangesInCustomField(Map<String, String> customFieldMap, Customizable customizable);
}
