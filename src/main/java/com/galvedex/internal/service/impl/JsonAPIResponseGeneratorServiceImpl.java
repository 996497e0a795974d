/*
 * Turns entity objects, lists, sets and CollectionResponse wrappers into JSON text by reflection.
 * mapObject looks up the list and item key names for a class name in listNameMap and itemNameMap,
 * splits the first expand argument into comma-separated property paths, and then branches on the
 * shape of the input. Lists and sets go through browseListObject or browseSetObject, which call
 * the per-object browseObject for each element. That method walks the entity's properties and
 * recurses into nested entities, lists and sets, carrying a dotted path that getNextStep checks
 * against the expand paths to choose full or minimal output. Dates are formatted with a pattern
 * read from configuration each time one is written.
 */
package com.galvedex.internal.service.impl;

import com.cpbm.api.model.Models;
import com.galvedex.api.response.CollectionResponse;
import com.galvedex.model.Configuration;
import com.galvedex.model.EntityBase;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.json.JSONObject;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.proxy.HibernateProxy;
import org.springframework.stereotype.Service;
import org.springframework.util.ReflectionUtils;

/**
 * Service to transform object in to json format .
 * 
 * 
 */
@Service("jsonApiResponseGeneratorService")
public class JsonAPIResponseGeneratorServiceImpl  extends BaseAPIResponseGeneratorService {

    private static Logger logger              = Logger.getLogger(JsonAPIResponseGeneratorServiceImpl.class);
    /**
     * Key for the total passed to mapObject; it is written only when that total is zero or more.
     */
    private static final String COUNT = "count";

    /**
     * Returns the JSON text. A count below zero leaves out the count entry, and only the first
     * element of expand is read, as a comma-separated list of dotted property paths such as a,b.c.
     */
    public String mapObject(Object obj, String className, int count, String... expand) {
        logger.debug("Mapping to Json started for " + className);
        JSONObject jsonObject = browseObject(obj, className, count, expand);
        return jsonObject.toString();
    }

    private JSONObject browseObject(Object obj, String className, int count, String... expand) {

        JSONObject outerjJsonObject = new JSONObject();
        if(count > -1){
            outerjJsonObject.accumulate(COUNT, count);
        }
        // Null input returns at once, so the count entry, when there is one, is the whole result.
        if(obj == null || className == null){
            return outerjJsonObject;
        }
        
        // Top-level elements start with an empty path, so their nested properties get paths like
        // owner rather than a prefixed one.
        String objectName = "";
        String[] accessArray = new String[0];
        String outerObjectName = listNameMap.get(className); 
        String innerObjectName = itemNameMap.get(className);
        // A blank or absent expand leaves accessArray empty, so getNextStep has no paths to match
        // at any level.
        if (expand != null && expand.length > 0 && StringUtils.isNotBlank(expand[0])) {
            accessArray = expand[0].split(",");
        }
        if (obj instanceof List) {
            List<? extends EntityBase> entityList = (List<? extends EntityBase>) obj;
            return browseListObject(entityList, objectName, outerObjectName, innerObjectName, outerjJsonObject, accessArray);

        } else if (obj instanceof Set) {
            Set<? extends EntityBase> entitySet = (Set<? extends EntityBase>) obj;
            return browseSetObject(entitySet, objectName, outerObjectName, innerObjectName, outerjJsonObject, accessArray);
        } else if (obj instanceof CollectionResponse){
            return browseCollectionResponse((CollectionResponse) obj, outerObjectName, innerObjectName, accessArray, outerjJsonObject);
        } else {
            // A single object is nested under the item name; when that name is blank, the entity's
            // properties become the top-level object itself.
            JSONObject jsonObject = new JSONObject();
            jsonObject = browseObject(obj, "", innerObjectName, jsonObject, accessArray);
            return jsonObject;
        }

    }

    /**
     * With two or more elements, each is accumulated under outerObjectName, and json-lib's
     * accumulate turns the value into an array once the key repeats. A single element is wrapped
     * in brackets as text so the value still reads as a list, and an empty list gives the text [].
     * Each element is browsed with a blank name, so it becomes its own object rather than being
     * nested under a key, and the passed outerJsonObject is filled and returned.
     */
    private JSONObject browseListObject(List<? extends EntityBase> listEntityBases, String objectName1, String outerObjectName, 
                                                                                             String innerObjectName, JSONObject outerJsonObject, String[] accessArray) {
        JSONObject jsonObject;
        int count = listEntityBases.size();
        if (count > 1) {
            for (EntityBase entityBase : listEntityBases) {
                jsonObject = new JSONObject();
                jsonObject = browseObject(entityBase, objectName1, "", jsonObject, accessArray);
                outerJsonObject.accumulate(outerObjectName, jsonObject);
            }

        } else if (count == 1) {
            EntityBase entityBase = listEntityBases.get(0);
            jsonObject = new JSONObject();
            jsonObject = browseObject(entityBase, objectName1, "", jsonObject, accessArray);
            outerJsonObject.accumulate(outerObjectName, "[" + jsonObject.toString() + "]");
        } else if (count == 0) {
            outerJsonObject.accumulate(outerObjectName, "[]");
        }

        return outerJsonObject;

    }

    /**
     * Key names set on the response itself take precedence over the class-based ones when they are
     * not blank. For a subclass of CollectionResponse, each field declared by the runtime class
     * itself is copied to the top level through its getter, before the items are added. A payload
     * that is neither a List nor a Set leaves only those fields and the count.
     */
    private JSONObject browseCollectionResponse(CollectionResponse<?> responseObj,String outerObjectName, String innerObjectName, String[] accessArray, JSONObject outerjJsonObject ){
        String listName = StringUtils.isNotBlank(responseObj.getCollectionListName()) ? responseObj.getCollectionListName(): outerObjectName;
        String itemName = StringUtils.isNotBlank(responseObj.getCollectionItemName()) ? responseObj.getCollectionItemName(): innerObjectName;
        Object obj =  responseObj.getCollectionResponse();
        Field fields[] = new Field[0];
        if(!CollectionResponse.class.equals(responseObj.getClass())){
            fields = responseObj.getClass().getDeclaredFields();
        }
        for(Field field : fields){
            outerjJsonObject.accumulate(field.getName(), invokeGetterMethod(responseObj, field.getName()));
        }
        if (obj instanceof List) {
            List<? extends EntityBase> entiList = (List<? extends EntityBase>) obj;
            return browseListObject(entiList, "", listName, itemName, outerjJsonObject,accessArray);
        } else if( obj instanceof Set) {
                Set<? extends EntityBase> entiList = (Set<? extends EntityBase>) obj;
                return browseSetObject(entiList, "", listName, itemName, outerjJsonObject, accessArray);
        }
        return outerjJsonObject;
    }

    /**
     * Mirrors browseListObject for sets. Element order follows the set's iterator, and the final
     * branch covers only the empty set, because size is never negative.
     */
    private JSONObject browseSetObject(Set<? extends EntityBase> listEntityBases, String objectName1, String outerObjectName, 
                                                                                            String innerObjectName, JSONObject outerJsonObject, String[] accessArray) {
        JSONObject jsonObject;
        int count = listEntityBases.size();
        if (count > 1) {
            for (EntityBase entityBase : listEntityBases) {
                jsonObject = new JSONObject();
                jsonObject = browseObject(entityBase, objectName1, "", jsonObject, accessArray);
                outerJsonObject.accumulate(outerObjectName, jsonObject);
            }

        } else if (count == 1) {
            EntityBase entityBase = (EntityBase) listEntityBases.iterator().next();
            jsonObject = new JSONObject();
            jsonObject = browseObject(entityBase, objectName1, "", jsonObject, accessArray);
            outerJsonObject.accumulate(outerObjectName, "[" + jsonObject.toString() + "]");
        } else {
            outerJsonObject.accumulate(outerObjectName, "[]");
        }
        return outerJsonObject;

    }
    
    /**
     * Builds one entity's JSON and either nests it under objectName in jsonObject or, when
     * objectName is blank, returns it in place of jsonObject. Callers that pass a blank name hand
     * in a fresh empty object, so nothing is lost. objectName1 is the entity's dotted path from
     * the top level; it drives the MINIMAL decision and is extended to build the paths of
     * children.
     */
    @SuppressWarnings("unchecked")
    private JSONObject browseObject(Object obj, String objectName1, String objectName, JSONObject jsonObject, String[] accessArray) {
        // The proxy is replaced by the loaded entity, so field reflection sees the real class and
        // its values rather than the proxy's.
        if (obj instanceof HibernateProxy) {
            obj = ((HibernateProxy) obj).getHibernateLazyInitializer().getImplementation();
        }
        Steps nextStep = getNextStep(objectName1, accessArray);
        JSONObject innerJsonObject;
        innerJsonObject = new JSONObject();
        // In MINIMAL form, nested entities are dropped and every other value is written as a
        // string; see minimalForm.
        if(nextStep == Steps.MINIMAL){
            innerJsonObject = minimalForm(obj, innerJsonObject);
        } else {

            String fieldName;
            List<Models.Model.Property> propertyList = getPropertyList(obj, true);
            if(null != propertyList){
            for (Models.Model.Property property : propertyList) {
                fieldName = property.getName();
                
                String apiVariableName = property.getName();
                String fieldType = "primitive";

                // reflection to find field
                Field field = null;
                Object innerObject = null;
                try {
                    // The field is read directly first (of the entity behind a lazy proxy, unwrapped
                    // above), then through its getter when there is no field or the field is null.
                    // A property that is null both ways is emitted as a null value.
                    field = ReflectionUtils.findField(obj.getClass(), fieldName);

                    if (field == null) {

                        // reflection to find field by invoking getters
                        innerObject = invokeGetterMethod(obj, fieldName);
                    } else {
                        field.setAccessible(true);
                        innerObject = field.get(obj);
                    }

                    if (innerObject == null) {
                        // reflection to find field by invoking getters
                        innerObject = invokeGetterMethod(obj, fieldName);
                        if (innerObject == null) {
                            innerJsonObject.accumulate(apiVariableName, null);
                            continue;
                        }
                    }
                    fieldType = getFieldTypeName(innerObject.getClass());
                } catch (IllegalArgumentException e) {
                    continue;
                } catch (IllegalAccessException e) {
                    continue;
                }
                // A null type name, or one that matches none of the branches below, writes nothing
                // for the property.
                if (fieldType != null) {
                    if (fieldType.equalsIgnoreCase("EntityBase")) {

                        // Child path example: at path account, a property owner becomes
                        // account.owner; at the top level it is just owner. The recursive call
                        // nests the child under apiVariableName and returns the same
                        // innerJsonObject.
                        String newLevel = objectName1 + "." + fieldName;
                        if (objectName1.length() == 0) {
                            newLevel = fieldName;
                        }
                        innerJsonObject = browseObject(innerObject, newLevel, apiVariableName, innerJsonObject, accessArray);

                    } else if (fieldType.equalsIgnoreCase("list")) {

                        // An empty list gets "[]" here, then the list is skipped when empty, so
                        // "[]" is emitted only once.
                        if (((List<?>) innerObject).size() == 0) {
                            innerJsonObject.accumulate(apiVariableName, "[]");
                        }

                        String listInnerPropertyName = "primitive";
                        try {
                            List<? extends Object> listObject = (List<? extends Object>) innerObject;
                            if (listObject.size() <= 0)
                                continue;
                            // Only the first element's class decides how the whole list is
                            // written, so the list is treated as holding one kind of element.
                            listInnerPropertyName = getFieldTypeName(listObject.get(0).getClass());

                        } catch (IllegalArgumentException e) {
                            logger.debug(e);
                        }
                        if ("EntityBase".equals(listInnerPropertyName)) {
                            String newLevel = objectName1 + "." + fieldName;
                            if (objectName1.length() == 0) {
                                newLevel = fieldName;
                            }
                            // Each entity element is browsed with the extended path and collected
                            // under apiVariableName by browseListObject, following the same array
                            // and single-element bracket rules as at the top level.
                            innerJsonObject = browseListObject((List<? extends EntityBase>) innerObject, newLevel, apiVariableName, "",
                                    innerJsonObject, accessArray);
                        } else {
                            // A list of non-entities is handed to json-lib as it is.
                            innerJsonObject.accumulate(apiVariableName, innerObject);
                        }

                    } else if (fieldType.equalsIgnoreCase("set")) {
                        // Handled the same way as lists: an empty set gets [] once, then the first
                        // element from the iterator decides how the set is written.
                        if (((Set<?>) innerObject).size() == 0) {
                            innerJsonObject.accumulate(apiVariableName, "[]");
                        }
                        String setInnerPropertyName = "primitive";
                        try {
                            Set<? extends Object> setObj = (Set<? extends Object>) innerObject;
                            Iterator<? extends Object> itr = setObj.iterator();
                            if (!itr.hasNext())
                                continue;
                            setInnerPropertyName = getFieldTypeName(setObj.iterator().next().getClass());

                        } catch (IllegalArgumentException e) {
                            logger.debug(e);
                        }
                        if (setInnerPropertyName.equals("EntityBase")) {
                            String newLevel = objectName1 + "." + fieldName;
                            if (objectName1.length() == 0) {
                                newLevel = fieldName;
                            }
                            innerJsonObject = browseSetObject((Set<? extends EntityBase>) innerObject, newLevel, apiVariableName, "",
                                    innerJsonObject, accessArray);
                        } else {
                            innerJsonObject.accumulate(apiVariableName, innerObject);
                        }
                    } else if (fieldType.equalsIgnoreCase("primitive") || fieldType.equalsIgnoreCase("Enum")) {

                        // Property names listed in CONFIGURATION_IN_JSON are turned into a nested
                        // JSON object by JSONObject.fromObject instead of being written as a plain
                        // value.
                        if(ArrayUtils.contains(CONFIGURATION_IN_JSON, fieldName)){
                            JSONObject configPropertyMap = JSONObject.fromObject(innerObject);
                            innerJsonObject.accumulate(apiVariableName, configPropertyMap);
                        }
                        else{
                        innerJsonObject.accumulate(apiVariableName, innerObject);
                        }
                    }else if (fieldType.equalsIgnoreCase("date")) {
                        // The date pattern is looked up for each date value rather than once per
                        // call.
                        Configuration datePattern = configurationService.locateConfigurationByName("com.pelvaro.cpbm.api.date.format");
                        SimpleDateFormat sdf = new SimpleDateFormat(datePattern.getValue());
                        innerObject = sdf.format(innerObject);
                        innerJsonObject.accumulate(apiVariableName, innerObject);
                    }
                }
            }
            }
        }
        if (StringUtils.isNotBlank(objectName)) {
            jsonObject.accumulate(objectName, innerJsonObject);
        } else {
            jsonObject = innerJsonObject;
        }
        return jsonObject;
    }

    /**
     * Reads each property only through its getter, taking the property list by class with the flag
     * set to false. A getter failing with IllegalArgumentException is logged, and the property is
     * written as null. Nested entities are left out entirely, not even written as null. Dates are
     * formatted with the configured pattern, and every other value, numbers and booleans included,
     * is written as its toString text.
     */
    private JSONObject minimalForm(Object obj, JSONObject innerJsonObject) {
        String fieldName;
        List<Models.Model.Property> propertyList = getPropertyList(obj.getClass(), false);
        if (null != propertyList) {
            for (Models.Model.Property property : propertyList) {
                fieldName = property.getName();

                String apiVarribleName = property.getName();
                Object innerObject = null;
                try {
                    innerObject = invokeGetterMethod(obj, fieldName);
                } catch (IllegalArgumentException e) {
                    logger.error("Exception", e);
                }
                if (innerObject == null) {
                    innerJsonObject.accumulate(apiVarribleName, null);
                } else if (EntityBase.class.isAssignableFrom(innerObject.getClass())) {
                    continue;
                } else {
                    if (Date.class.isAssignableFrom(innerObject.getClass())) {
                        Configuration datePattern = configurationService.locateConfigurationByName("com.pelvaro.cpbm.api.date.format");
                        SimpleDateFormat sdf = new SimpleDateFormat(datePattern.getValue());
                        innerObject = sdf.format(innerObject);
                    }
                    innerJsonObject.accumulate(apiVarribleName, innerObject.toString());
                }
            }

        }
        return innerJsonObject;
    }
}
