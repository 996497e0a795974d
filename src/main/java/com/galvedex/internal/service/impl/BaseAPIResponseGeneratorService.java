package com.galvedex.internal.service.impl;

import com.cpbm.api.model.Models;
import com.galvedex.model.EntityBase;
import com.galvedex.service.ConfigurationService;

import java.beans.PropertyDescriptor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Base of the JSON and XML API response generators: the API models (api-models.xml) and reflection helpers.
 */
public abstract class BaseAPIResponseGeneratorService {

    private static final Logger logger = Logger.getLogger(BaseAPIResponseGeneratorService.class);

    private static final String MODELS_RESOURCE = "api-models.xml";

    /** Properties whose value is JSON text, written as a nested JSON object. */
    protected static final String[] CONFIGURATION_IN_JSON = { "configurationData" };

    /** How an object is written: its minimal properties only, or all of its properties. */
    protected enum Steps {
        MINIMAL, EXPAND
    }

    @Autowired
    protected ConfigurationService configurationService;

    /** Class name to the element name of a list of that class. */
    protected final Map<String, String> listNameMap = new HashMap<String, String>();

    /** Class name to the element name of one object of that class. */
    protected final Map<String, String> itemNameMap = new HashMap<String, String>();

    /**
     * Keyed by the fully qualified class name from api-models.xml. Only loadModels writes this
     * map, so after startup it is only read.
     */
    private final Map<String, Models.Model> models = new HashMap<String, Models.Model>();

    /**
     * Reads the models; without the resource no class is mapped, which is logged as a warning.
     */
    @PostConstruct
    public void loadModels() throws JAXBException {
        // The name is resolved from the classpath root through the default class loader, so the
        // file must sit at the root of a classpath entry.
        URL resource = ClassUtils.getDefaultClassLoader().getResource(MODELS_RESOURCE);
        if (resource == null) {
            logger.warn("No " + MODELS_RESOURCE + " on the classpath: no class is mapped for API responses");
            return;
        }
        // An unreadable or invalid file throws JAXBException out of this @PostConstruct method, so
        // the bean is never created.
        Models loaded = (Models) JAXBContext.newInstance(Models.class).createUnmarshaller().unmarshal(resource);
        for (Models.Model model : loaded.getModel()) {
            // A later model with the same class name replaces the earlier one in all three maps.
            models.put(model.getClassName(), model);
            listNameMap.put(model.getClassName(), model.getListName());
            itemNameMap.put(model.getClassName(), model.getItemName());
        }
    }

    /**
     * The top level ("") is always expanded; a nested level only when one of the expand paths
     * names it exactly, for example "account.owner".
     */
    protected Steps getNextStep(String level, String[] accessArray) {
        if (level == null || level.length() == 0) {
            return Steps.EXPAND;
        }
        // For a nested level, accessArray must not be null. Matching is whole-path only: "account"
        // does not expand "account.owner".
        for (String path : accessArray) {
            // Only the expand paths are trimmed, so " account.owner" matches, but a level with
            // spaces around it never does.
            if (level.equals(path.trim())) {
                return Steps.EXPAND;
            }
        }
        return Steps.MINIMAL;
    }

    /**
     * The properties of the model of the object's class (or of the class itself when a Class is
     * given), found through its superclasses so entity proxies match; only the minimal ones when
     * expand is false. Null when no model covers the class.
     */
    protected List<Models.Model.Property> getPropertyList(Object obj, boolean expand) {
        Models.Model model = null;
        // obj must not be null. The search runs from the class up to Object, and the most specific
        // class that has a model wins.
        for (Class<?> type = obj instanceof Class ? (Class<?>) obj : obj.getClass(); type != null && model == null;
                type = type.getSuperclass()) {
            model = models.get(type.getName());
        }
        if (model == null) {
            return null;
        } else if (expand) {
            return model.getProperty();
        }
        List<Models.Model.Property> minimal = new ArrayList<Models.Model.Property>();
        for (Models.Model.Property property : model.getProperty()) {
            if (property.isMinimal()) {
                minimal.add(property);
            }
        }
        return minimal;
    }

    /**
     * The value of the property's getter, or null when it has none. Exceptions of the getter
     * itself are rethrown unchecked.
     */
    protected Object invokeGetterMethod(Object obj, String fieldName) {
        // The getter is looked up on the runtime class, so it may be declared on a subclass that
        // has no model of its own.
        PropertyDescriptor descriptor = BeanUtils.getPropertyDescriptor(obj.getClass(), fieldName);
        if (descriptor == null || descriptor.getReadMethod() == null) {
            return null;
        }
        return ReflectionUtils.invokeMethod(descriptor.getReadMethod(), obj);
    }

    /**
     * The kind the generators write a value as: "EntityBase", "list", "set", "date", "Enum" or
     * "primitive" (primitives, their wrappers, numbers and text). Null for any other type, which
     * is left out.
     */
    protected String getFieldTypeName(Class<?> type) {
        // Order matters: an entity that is also a List is written as "EntityBase". Enums are
        // tested before the primitive kinds, and String counts as "primitive" through
        // CharSequence. BigDecimal is "primitive" through Number, and java.sql.Timestamp is
        // "date".
        if (EntityBase.class.isAssignableFrom(type)) {
            return "EntityBase";
        } else if (List.class.isAssignableFrom(type)) {
            return "list";
        } else if (Set.class.isAssignableFrom(type)) {
            return "set";
        } else if (Date.class.isAssignableFrom(type)) {
            return "date";
        } else if (Enum.class.isAssignableFrom(type)) {
            return "Enum";
        } else if (ClassUtils.isPrimitiveOrWrapper(type) || Number.class.isAssignableFrom(type)
                || CharSequence.class.isAssignableFrom(type)) {
            return "primitive";
        }
        return null;
    }
}
