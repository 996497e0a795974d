package com.pelvaro.cpbm.access.proxy;

import com.galvedex.internal.service.CustomFieldService;
import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.model.CustomField;
import com.galvedex.model.Customizable;
import com.galvedex.model.Subscription;
import com.galvedex.model.User;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;

import java.beans.Introspector;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.util.ReflectionUtils;

/**
 * Invocation handler of the access proxies: calls the entity's own methods and serves its custom fields.
 */
public abstract class AbstractCustomProxy implements InvocationHandler {

    protected static final Logger logger = Logger.getLogger(AbstractCustomProxy.class);

    protected static Class<?>[] tenantInterfaces = { com.pelvaro.cpbm.access.Tenant.class };

    protected static Class<?>[] userInterfaces = { com.pelvaro.cpbm.access.User.class };

    protected static Class<?>[] subscriptionInterfaces = { com.pelvaro.cpbm.access.Subscription.class };

    /** Entity class to the prefix that marks its custom field properties; a null prefix marks none. */
    protected static Map<Class<?>, String> customFieldPrefixMapping =
            Collections.synchronizedMap(new HashMap<Class<?>, String>());

    protected static TenantService tenantService;

    protected static UserService userService;

    protected static SubscriptionService subscriptionService;

    protected static CustomFieldService customFieldService;

    /** The proxied entity. */
    protected Customizable target;

    /** The access interface the proxy implements. */
    protected Class<?> targetClass;

    /**
     * A custom field is read and written as a string under its property name, for example
     * "cfRegion" for getCfRegion() when the prefix is "cf". Exceptions of the entity's own methods
     * reach the caller unwrapped; a method that is neither the entity's nor a custom field accessor
     * throws UnsupportedOperationException.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // A proxy passes null, not an empty array, for a call without arguments.
        int argCount = args == null ? 0 : args.length;
        // Checked before the entity lookup, so getObject() always returns the entity itself.
        if ("getObject".equals(method.getName()) && argCount == 0) {
            return target;
        }
        // The entity's own method, searched up its superclasses, wins over a custom field accessor
        // of the same name.
        Method targetMethod =
                ReflectionUtils.findMethod(target.getClass(), method.getName(), method.getParameterTypes());
        if (targetMethod != null) {
            // Lets a non-public method, or a public method of a non-public class, be invoked.
            ReflectionUtils.makeAccessible(targetMethod);
            try {
                return targetMethod.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }
        String property = getCustomFieldName(method.getName(), argCount);
        if (property == null) {
            throw new UnsupportedOperationException("Not a method of " + target.getClass().getName()
                    + " nor a custom field accessor: " + method);
        }
        Map<String, String> customFields = target.getCustomFieldMap();
        // A getter never creates the map; only a setter does.
        if (argCount == 0) {
            return customFields == null ? null : customFields.get(property);
        }
        if (customFields == null) {
            customFields = new HashMap<String, String>();
            target.setCustomFieldMap(customFields);
        }
        // Any argument type is stored as its toString(): setCfSeats(5) stores "5".
        String value = args[0] == null ? null : args[0].toString();
        customFields.put(property, value);
        // the user and subscription services store the custom field info, not the map
        Map<String, CustomField> customFieldInfo = target instanceof User ? ((User) target).getCustomFieldInfo()
                : target instanceof Subscription ? ((Subscription) target).getCustomFieldInfo() : null;
        if (customFieldInfo != null) {
            CustomField customField = new CustomField();
            customField.setCustomizable(target);
            customField.setName(property);
            customField.setValue(value);
            // A later set of the same property replaces the earlier entry.
            customFieldInfo.put(property, customField);
        }
        return null;
    }

    /**
     * The property of a getter (no argument) or setter (one argument) when it starts with the
     * prefix mapped to the entity's class or the nearest superclass that has one, else null.
     */
    private String getCustomFieldName(String methodName, int argCount) {
        // A getter takes no argument and a setter exactly one; a bare "get" or "set" names no
        // property.
        if (methodName.length() <= 3 || !methodName.startsWith(argCount == 0 ? "get" : "set") || argCount > 1) {
            return null;
        }
        // "getCfRegion" gives "cfRegion"; decapitalize keeps a leading pair of capitals, so
        // "getURL" gives "URL".
        String property = Introspector.decapitalize(methodName.substring(3));
        String prefix = null;
        // A class mapped to null is passed over like an unmapped one, and the search goes on to
        // its superclass.
        for (Class<?> type = target.getClass(); type != null && prefix == null; type = type.getSuperclass()) {
            prefix = customFieldPrefixMapping.get(type);
        }
        // An empty prefix matches nothing rather than every accessor.
        return prefix != null && prefix.length() > 0 && property.startsWith(prefix) ? property : null;
    }
}
