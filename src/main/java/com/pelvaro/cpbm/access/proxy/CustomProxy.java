/*
 * Wraps a Tenant, User or Subscription entity in a JDK dynamic proxy. The proxy's handler is a
 * CustomProxy that holds the entity and the matching access-layer interface class. Before
 * wrapping, newInstance makes sure the entity's custom field map is filled. An entity attached to
 * the current session is populated in place, while for a detached one a fresh copy is loaded by
 * uuid and the copy's map is set on the caller's object. The services behind this are static and
 * shared by every proxy, and the class also keeps a static class-to-prefix mapping for custom
 * fields.
 */
package com.pelvaro.cpbm.access.proxy;

import com.galvedex.internal.service.CustomFieldService;
import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.model.Customizable;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;

import java.lang.reflect.Proxy;

import org.apache.commons.collections.MapUtils;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

public class CustomProxy extends AbstractCustomProxy {

    /**
     * Tests the entity against Tenant, User and Subscription in that order and builds the proxy
     * for the first type that matches, using that access interface's class loader and interface
     * array. A null argument fails the assertion, and any other Customizable type gets an
     * IllegalArgumentException.
     */
    public static Object newInstance(Customizable object) {
        Assert.notNull(object, "Input parameter cannot be null.");
        Object proxy = null;
        if (ClassUtils.isAssignableValue(Tenant.class, object)) {
            populateCustomFields((Tenant) object);
            proxy =
                    Proxy.newProxyInstance(com.pelvaro.cpbm.access.Tenant.class.getClassLoader(), tenantInterfaces,
                            new CustomProxy(object, com.pelvaro.cpbm.access.Tenant.class));
        } else if (ClassUtils.isAssignableValue(User.class, object)) {
            populateCustomFields((User) object);
            proxy =
                    Proxy.newProxyInstance(com.pelvaro.cpbm.access.User.class.getClassLoader(), userInterfaces,
                            new CustomProxy(object, com.pelvaro.cpbm.access.User.class));
        } else if (ClassUtils.isAssignableValue(Subscription.class, object)) {
            populateCustomFields((Subscription) object);
            proxy =
                    Proxy.newProxyInstance(com.pelvaro.cpbm.access.Subscription.class.getClassLoader(),
                            subscriptionInterfaces,
                            new CustomProxy(object, com.pelvaro.cpbm.access.Subscription.class));
        } else {
            throw new IllegalArgumentException("Cannot Instantiate Provided Customizable Entity");
        }
        return proxy;
    }

    private static void populateCustomFields(Tenant tenant) {
        // Any failure while loading fields is only logged, including one from a static service
        // that was never set. The proxy is then still created with whatever map the entity already
        // had.
        try {
            // MapUtils.isEmpty treats a null map as empty as well, so only a map that already has
            // entries skips the load.
            if (MapUtils.isEmpty(tenant.getCustomFieldMap())) {
                boolean inSession = tenantService.isInCurrentSession(tenant);
                if (inSession) {
                    customFieldService.populateCustomFields(tenant);
                } else {
                    // detached entity: load a fresh copy and take over its custom fields
                    Tenant newTenant = tenantService.getTenantByParam("uuid", tenant.getUuid(), true);
                    customFieldService.populateCustomFields(newTenant);
                    tenant.setCustomFieldMap(newTenant.getCustomFieldMap());
                }
            }
        } catch (Exception exception) {
            logger.error(exception);
        }
    }

    private static void populateCustomFields(User user) {
        try {
            if (MapUtils.isEmpty(user.getCustomFieldMap())) {
                boolean inSession = userService.isInCurrentSession(user);
                if (inSession) {
                    customFieldService.populateCustomFields(user);
                } else {
                    // This is the same detached-entity path as for tenants: fetch by uuid,
                    // populate the copy, then put its map on the caller's user.
                    User newUser = userService.getUserByParam("uuid", user.getUuid(), true);
                    customFieldService.populateCustomFields(newUser);
                    user.setCustomFieldMap(newUser.getCustomFieldMap());
                }
            }
        } catch (Exception exception) {
            logger.error(exception);
        }
    }

    private static void populateCustomFields(Subscription subscription) {
        try {
            if (MapUtils.isEmpty(subscription.getCustomFieldMap())) {
                boolean inSession = subscriptionService.isInCurrentSession(subscription);
                if (inSession) {
                    customFieldService.populateCustomFields(subscription);
                } else {
                    // Subscriptions are found through their own service call, which takes the uuid
                    // and a boolean flag rather than a parameter name and value.
                    Subscription newSubscription = subscriptionService.locateSubscriptionByParam(subscription.getUuid(), false);
                    customFieldService.populateCustomFields(newSubscription);
                    subscription.setCustomFieldMap(newSubscription.getCustomFieldMap());
                }
            }
        } catch (Exception exception) {
            logger.error(exception);
        }
    }

    /**
     * Private, so instances come only from newInstance, which pairs each entity with the access
     * interface its proxy exposes.
     */
    private CustomProxy(Customizable customObject, Class<?> targetClass) {
        this.target = customObject;
        this.targetClass = targetClass;
    }

    public Object getTarget() {
        return target;
    }

    public static Class<?>[] getTenantInterfaces() {
        return tenantInterfaces;
    }

    public static Class<?>[] getUserInterfaces() {
        return userInterfaces;
    }

    public static Class<?>[] getSubscriptionInterfaces() {
        return subscriptionInterfaces;
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }

    /**
     * Writes to a static mapping shared by all callers; getCustomFieldPrefix reads the same
     * mapping back by class.
     */
    public static void addCustomFieldMapping(Class<?> forClass, String prefix) {
        customFieldPrefixMapping.put(forClass, prefix);
    }

    public static String getCustomFieldPrefix(Class<?> forClass) {
        return customFieldPrefixMapping.get(forClass);
    }

    /**
     * These four static setters wire the services that every proxy shares. They must run before
     * newInstance has to fill an empty custom field map, or the load fails and is only logged.
     */
    public static void setTenantService(TenantService tenantService) {
        CustomProxy.tenantService = tenantService;
    }

    public static void setUserService(UserService userService) {
        CustomProxy.userService = userService;
    }

    public static void setSubsriptionService(SubscriptionService subsriptionService) {
        CustomProxy.subscriptionService = subsriptionService;
    }

    public static void setCustomFieldService(CustomFieldService customFieldService) {
        CustomProxy.customFieldService = customFieldService;
    }

}
