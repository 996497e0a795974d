/*
 * Serializes API results into an XML string with StAX: a root element holds an optional count and
 * then the payload. The public entry point picks a path by payload shape (list, set, collection
 * response or single entity), and each path feeds entities into the entity writer, which recurses
 * through nested entities, lists and sets. One XMLStreamWriter is passed down every call, so each
 * method must close every element it opens to keep the nesting balanced. Collection and item
 * element names come from maps keyed by class name. The comma-separated expand paths go to
 * getNextStep along with the dotted nesting path, and its result decides whether each entity is
 * written in full or in minimal form.
 */
package com.galvedex.internal.service.impl;

import com.cpbm.api.model.Models;
import com.galvedex.api.response.CollectionResponse;
import com.galvedex.model.Configuration;
import com.galvedex.model.EntityBase;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.proxy.HibernateProxy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ReflectionUtils;

@Service("xmlApiResponseGeneratorService")
public class XmlAPIResponseGeneratorServiceImpl extends BaseAPIResponseGeneratorService {

    private static Logger logger = Logger.getLogger(JsonAPIResponseGeneratorServiceImpl.class);
    private static final String COUNT = "count";

    /**
     * The whole XML walk runs inside this transaction, including the reflective reads of
     * associations and the unwrapping of proxies.
     */
    @Transactional
    public String mapObject(Object obj, String className, int count, String... expand) {
        logger.debug("Mapping to XML started for " + className);
        return browseObject(obj, className, count, expand).toString();
    }

    /**
     * Builds the document in an in-memory buffer. Stream and factory errors are logged at debug
     * level and swallowed, so the caller gets whatever text was written before the failure, which
     * may be an unclosed document.
     */
    private String browseObject(Object obj, String className, int count, String... expand) {
        StringWriter sw = new StringWriter();
        XMLStreamWriter xsw = null;
        try {
            xsw = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);
            xsw.writeStartDocument();
            xsw.writeStartElement("root"); //start of the root element

            // A negative count leaves out the count element, while 0 or more writes it; for
            // example, 3 gives a count element whose text is 3.
            if (count > -1) {
                xsw.writeStartElement(COUNT);
                xsw.writeCharacters(""+count);
                xsw.writeEndElement();
            }

            // Without a class name or a payload, the root holds at most the count.
            if (className != null && obj != null) {
                String[] accessArray = new String[0];

                String outerObjectName = listNameMap.get(className);
                String innerObjectName = itemNameMap.get(className);

                // Only the first expand argument is used, and it is split on commas, so
                // "owner,owner.address" yields two paths. A missing or blank argument leaves the
                // array empty.
                if (expand != null && expand.length > 0 && StringUtils.isNotBlank(expand[0])) {
                    accessArray = expand[0].split(",");
                }

                // The branch order matters: a CollectionResponse that is also a List or a Set is
                // taken by the earlier branches. A single object is written only when an item name
                // is mapped for the class; otherwise nothing follows the count.
                if (obj instanceof List) {
                    List<? extends EntityBase> entityList = (List<? extends EntityBase>) obj;
                    // Top-level collections start with the empty nesting path.
                    browseListObject(xsw, entityList, "", outerObjectName, innerObjectName, accessArray);
                } else if (obj instanceof Set) {
                    Set<? extends EntityBase> entitySet = (Set<? extends EntityBase>) obj;
                    browseSetObject(xsw, entitySet, "", outerObjectName, innerObjectName, accessArray);
                } else if (obj instanceof CollectionResponse) {
                    browseCollectionResponse(xsw, (CollectionResponse) obj, outerObjectName, innerObjectName, accessArray);
                } else if (innerObjectName != null) {
                    browseObject(xsw, obj, "", innerObjectName, accessArray);
                }
            }
            xsw.writeEndElement(); //end the root element
            xsw.writeEndDocument();
            xsw.close();
        } catch (XMLStreamException e) {
            logger.debug(e);
        } catch (FactoryConfigurationError e) {
            logger.debug(e);
        }
        return sw.toString();
    }

    /**
     * Wraps the entities in one outer element and writes each one as an item element at the same
     * nesting level. An empty list still produces the empty outer element.
     */
    private void browseListObject(XMLStreamWriter xsw, List<? extends EntityBase> listEntityBases, String level, String outerObjectName, String innerObjectName, String[] accessArray) throws XMLStreamException {
        xsw.writeStartElement(outerObjectName);

        int count = listEntityBases.size();
        if (count > 0) {
            for (EntityBase entityBase : listEntityBases) {
                browseObject(xsw, entityBase, level, innerObjectName, accessArray);
            }
        }
        xsw.writeEndElement();
    }

    /**
     * Writes the response's own extra properties first and then its collection. Only subclasses
     * add properties: each field declared on the runtime class (inherited fields excluded) becomes
     * an element whose text is the getter result's toString. Non-blank list and item names carried
     * by the response override the mapped names. A collection that is neither a List nor a Set
     * adds nothing more.
     */
    private void browseCollectionResponse(XMLStreamWriter xsw, CollectionResponse<?> responseObj, String outerObjectName,
            String innerObjectName, String[] accessArray) throws XMLStreamException {
    	Object obj = responseObj.getCollectionResponse();
        Field[] fields = new Field[0];
        if (!(CollectionResponse.class.equals(responseObj.getClass())))
            fields = responseObj.getClass().getDeclaredFields();
        for (Field field : fields) {
            xsw.writeStartElement(field.getName());
            // A null getter result leaves the element empty.
            Object value = invokeGetterMethod(responseObj, field.getName());
            if (value != null) {
                xsw.writeCharacters(value.toString());
            }
            xsw.writeEndElement();
        }
        String listName = StringUtils.isNotBlank(responseObj.getCollectionListName()) ? responseObj.getCollectionListName() : outerObjectName;
        String itemName = StringUtils.isNotBlank(responseObj.getCollectionItemName()) ? responseObj.getCollectionItemName() : innerObjectName;
        if (obj instanceof List) {
        	List<? extends EntityBase> entiList = (List<? extends EntityBase>)obj;
        	browseListObject(xsw, entiList, "", listName, itemName, accessArray);
        } else if (obj instanceof Set) {
        	Set<? extends EntityBase> entiList = (Set<? extends EntityBase>)obj;
        	browseSetObject(xsw, entiList, "", listName, itemName, accessArray);
        }
    }

    /**
     * Works like the list writer, following the set's iteration order.
     */
    private void browseSetObject(XMLStreamWriter xsw, Set<? extends EntityBase> listEntityBases, String level, String outerObjectName, String innerObjectName,
            String[] accessArray) throws XMLStreamException {
        xsw.writeStartElement(outerObjectName);
        int count = listEntityBases.size();
        if (count > 0) {
            for (EntityBase entityBase : listEntityBases) {
                browseObject(xsw, entityBase, level, innerObjectName, accessArray);
            }
        }
        xsw.writeEndElement();
    }

    /**
     * Writes one entity as an element named objectName. The level argument is the dotted path from
     * the top-level entity and is empty at the top; together with the expand paths it selects
     * minimal or full form. The element is closed at the end, so every branch must leave the
     * writer at this element's depth.
     */
    private void browseObject(XMLStreamWriter xsw, Object obj, String level, String objectName, String[] accessArray) throws XMLStreamException {
        // Replaces a lazy proxy with its loaded entity, so the field lookups below see the entity
        // class's declared fields rather than the proxy class's.
        if (obj instanceof HibernateProxy) {
            obj = ((HibernateProxy) obj).getHibernateLazyInitializer().getImplementation();
        }
        xsw.writeStartElement(objectName);
        Steps nextStep = getNextStep(level, accessArray);

        if (nextStep == Steps.MINIMAL) {
            minimalForm(xsw, obj);
        } else {
            // In full form, each model property is read, classified by the type of its value, and
            // written as text, as an empty element, or as a nested structure.
            List<Models.Model.Property> propertyList = getPropertyList(obj, true);

            if (propertyList != null) {
                for (Models.Model.Property property : propertyList) {
                    String fieldName = property.getName();
                    String apiVariableName = property.getName();
                    String fieldType = "primitive";
                    Field field = null;
                    Object innerObject = null;
                    try {
                        // A declared field is read directly (of the entity behind a lazy proxy,
                        // unwrapped above); if there is none, or it holds null, the getter is tried.
                        field = ReflectionUtils.findField(obj.getClass(), fieldName);
                        if (field == null) {
                            innerObject = invokeGetterMethod(obj, fieldName);
                        } else {
                            field.setAccessible(true);
                            innerObject = field.get(obj);
                        }
                        // When both the field and the getter give null, the result is an empty
                        // element named after the property.
                        if (innerObject == null) {
                            innerObject = invokeGetterMethod(obj, fieldName);
                            if (innerObject == null) {
                                xsw.writeEmptyElement(apiVariableName);
                                continue;
                            }
                        }
                        fieldType = getFieldTypeName(innerObject.getClass());
                    } catch (IllegalArgumentException e) {
                        continue;
                    } catch (IllegalAccessException e) {
                        continue;
                    }
                    // A null or unrecognised type name writes nothing for the property.
                    if (fieldType != null) {
                        if (fieldType.equalsIgnoreCase(EntityBase.class.getSimpleName())) {
                            // Nested entities extend the path, for example level "owner" with
                            // field "address" gives "owner.address". The property name is used,
                            // so a property read only through a getter is handled as well.
                            String newLevel = level + "." + fieldName;
                            if (level.length() == 0) {
                                newLevel = fieldName;
                            }
                            browseObject(xsw, innerObject, newLevel, apiVariableName, accessArray);
                        } else if (fieldType.equalsIgnoreCase("list")) {

                            // An empty list writes an empty element and then exits through the
                            // continue below, so no second element is produced.
                            if (((List) innerObject).size() == 0) {
                                xsw.writeEmptyElement(apiVariableName);
                            }

                            String listInnerPropertyName = "primitive";
                            try {
                                List<?> listObject = (List<?>) innerObject;
                                if (listObject != null && listObject.size() > 0) {
                                    // The class of the first item decides how the whole list is
                                    // handled.
                                    listInnerPropertyName = getFieldTypeName(listObject.get(0).getClass());
                                } else {
                                    continue;
                                }
                            } catch (IllegalArgumentException e) {
                                logger.debug(e);
                            }

                            if (EntityBase.class.getSimpleName().equals(listInnerPropertyName)) {
                                String newLevel = level + "." + fieldName;
                                if (level.length() == 0) {
                                    newLevel = fieldName;
                                }
                                // Entity lists recurse with the extended path and take their item
                                // element name from the property's inner property.
                                browseListObject(xsw, (List<? extends EntityBase>) innerObject, newLevel, apiVariableName, property.getInnerProperty().getName(), accessArray);
                            } else {
                                // A list of non-entities is written as one element holding the
                                // list's toString.
                                xsw.writeStartElement(apiVariableName);
                                xsw.writeCharacters(innerObject.toString());
                                xsw.writeEndElement();
                            }
                        } else if (fieldType.equalsIgnoreCase("set")) {

                            if (((Set) innerObject).size() == 0) {
                                xsw.writeEmptyElement(apiVariableName);
                            }

                            String setInnerPropertyName = "primitive";
                            try {
                                Set<?> setObj = (Set<?>) innerObject;
                                Iterator<?> itr = setObj.iterator();
                                if (itr.hasNext()) {
                                    // A fresh iterator fetches the first member; itr is used only
                                    // to test for emptiness.
                                    setInnerPropertyName = getFieldTypeName(setObj.iterator().next().getClass());
                                } else {
                                    continue;
                                }
                            } catch (IllegalArgumentException e) {
                                logger.debug(e);
                            }

                            if (setInnerPropertyName.equals(EntityBase.class.getSimpleName())) {
                                String newLevel = level + "." + fieldName;
                                if (level.length() == 0) {
                                    newLevel = fieldName;
                                }
                                browseSetObject(xsw, (Set<? extends EntityBase>) innerObject, newLevel, apiVariableName, property.getInnerProperty().getName(), accessArray);
                            } else {
                                xsw.writeStartElement(apiVariableName);
                                xsw.writeCharacters(innerObject.toString());
                                xsw.writeEndElement();
                            }
                        } else if (fieldType.equalsIgnoreCase("primitive") || fieldType.equalsIgnoreCase("Enum")) {
                            xsw.writeStartElement(apiVariableName);
                            xsw.writeCharacters(innerObject.toString());
                            xsw.writeEndElement();
                        } else if (fieldType.equalsIgnoreCase("date")) {
                            // The date pattern is looked up in configuration for every date value
                            // written, in both full and minimal form.
                            Configuration datePattern = configurationService.locateConfigurationByName("com.pelvaro.cpbm.api.date.format");
                            SimpleDateFormat sdf = new SimpleDateFormat(datePattern.getValue());
                            innerObject = sdf.format(innerObject);
                            xsw.writeStartElement(apiVariableName);
                            xsw.writeCharacters(innerObject.toString());
                            xsw.writeEndElement();
                        }
                    }
                }
            }
        }
        xsw.writeEndElement();
    }

    /**
     * Writes the minimal form: properties come from the class-level model and are read only
     * through getters. Null values give empty elements, nested entities are left out entirely,
     * dates use the configured pattern, and any other value is written as its toString text.
     */
    private void minimalForm(XMLStreamWriter xsw, Object obj) throws XMLStreamException {
        List<Models.Model.Property> propertyList = getPropertyList(obj.getClass(), false);
        if (propertyList != null) {
            for (Models.Model.Property property : propertyList) {
                String fieldName = property.getName();
                String apiVarribleName = property.getName();
                Object innerObject = null;
                try {
                    // An IllegalArgumentException is logged and leaves the value null, which
                    // produces an empty element.
                    innerObject = invokeGetterMethod(obj, fieldName);
                } catch (IllegalArgumentException e) {
                    logger.error("Exception", e);
                }

                if (innerObject == null) {
                    xsw.writeEmptyElement(apiVarribleName);
                } else if (EntityBase.class.isAssignableFrom(innerObject.getClass())) {
                    continue;
                } else {
                    if (Date.class.isAssignableFrom(innerObject.getClass())) {
                        Configuration datePattern = configurationService.locateConfigurationByName("com.pelvaro.cpbm.api.date.format");
                        SimpleDateFormat sdf = new SimpleDateFormat(datePattern.getValue());
                        innerObject = sdf.format(innerObject);
                    }
                    xsw.writeStartElement(apiVarribleName);
                    xsw.writeCharacters(innerObject.toString());
                    xsw.writeEndElement();
                }
            }
        }
    }

}
