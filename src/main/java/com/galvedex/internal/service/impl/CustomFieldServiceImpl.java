package com.galvedex.internal.service.impl;

import com.galvedex.internal.service.CustomFieldService;
import com.galvedex.model.CustomField;
import com.galvedex.model.Customizable;
import com.galvedex.persistence.CustomFieldDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Custom fields are stored one row per owner and field name; the name is the property name the
 * owner's custom field map uses (prefix included, e.g. "cfRegion").
 */
@Service("customFieldService")
public class CustomFieldServiceImpl implements CustomFieldService {

    private static final Logger logger = Logger.getLogger(CustomFieldServiceImpl.class);

    @Autowired
    private CustomFieldDAO customFieldDAO;

    /**
     * Stored values are put into the entity's map (created when null), replacing values of the
     * same name; other entries of the map are kept.
     */
    @Override
    @Transactional(readOnly = true)
    public void populateCustomFields(Customizable customizable) {
        // A null map is replaced and set on the entity first, so later callers of
        // getCustomFieldMap see the stored values.
        Map<String, String> customFieldMap = customizable.getCustomFieldMap();
        if (customFieldMap == null) {
            customFieldMap = new HashMap<String, String>();
            customizable.setCustomFieldMap(customFieldMap);
        }
        for (CustomField customField : findCustomFields(customizable)) {
            // When two stored rows share a name, the later one wins. A null stored value is put as
            // a null entry.
            customFieldMap.put(customField.getName(), customField.getValue());
        }
    }

    /**
     * Each entry is keyed by field name and its CustomField names the owner: the owner's stored
     * field of that name takes the new value, or the entry is stored as a new field.
     */
    @Override
    @Transactional
    public void updateOrCreateCustomField(Map<String, CustomField> customFieldInfo) {
        for (Map.Entry<String, CustomField> entry : customFieldInfo.entrySet()) {
            CustomField customField = entry.getValue();
            // The stored field is looked up by the map key, not by customField.getName(). The key
            // becomes the name only when the field is new.
            Map<String, Object> conditions = new HashMap<String, Object>();
            conditions.put("customizable", customField.getCustomizable());
            conditions.put("name", entry.getKey());
            // This assumes at most one stored field per owner and name.
            CustomField stored = customFieldDAO.findDistinctByCriteria(conditions);
            if (stored == null) {
                customField.setName(entry.getKey());
                customFieldDAO.save(customField);
            } else if (stored != customField) {
                stored.setValue(customField.getValue());
            }
        }
    }

    /**
     * Stores the map entries whose value differs from the stored one, and the names not stored
     * yet; stored fields missing from the map are left as they are.
     */
    @Override
    @Transactional
    public void detectAndSaveChangesInCustomField(Map<String, String> customFieldMap, Customizable customizable) {
        // When two stored fields share a name, the later one wins.
        Map<String, CustomField> stored = new HashMap<String, CustomField>();
        for (CustomField customField : findCustomFields(customizable)) {
            stored.put(customField.getName(), customField);
        }
        for (Map.Entry<String, String> entry : customFieldMap.entrySet()) {
            CustomField customField = stored.get(entry.getKey());
            if (customField == null) {
                customField = new CustomField();
                customField.setCustomizable(customizable);
                customField.setName(entry.getKey());
                customField.setValue(entry.getValue());
                customFieldDAO.save(customField);
            } else if (!ObjectUtils.equals(customField.getValue(), entry.getValue())) {
                logger.debug("Custom field " + entry.getKey() + " of " + customizable.getClass().getSimpleName() + " "
                        + customizable.getId() + " changed");
                customField.setValue(entry.getValue());
            }
        }
    }

    private List<CustomField> findCustomFields(Customizable customizable) {
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("customizable", customizable);
        return customFieldDAO.findByCriteria(null, conditions);
    }
}
