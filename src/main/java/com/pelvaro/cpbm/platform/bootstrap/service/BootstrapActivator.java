package com.pelvaro.cpbm.platform.bootstrap.service;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.springframework.osgi.util.OsgiServiceReferenceUtils;

/**
 * Activator of the portal bundle: keeps its bundle context so connector adapters can be looked up.
 */
public class BootstrapActivator implements BundleActivator {

    /**
     * Volatile so the static lookups on other threads see the context that start set and stop
     * cleared.
     */
    private static volatile BundleContext bundleContext;

    @Override
    public void start(BundleContext context) {
        bundleContext = context;
    }

    @Override
    public void stop(BundleContext context) {
        // Cleared on stop so lookups return null rather than use a context that is no longer
        // valid.
        bundleContext = null;
    }

    /**
     * The best ranked service published under the class name that matches the LDAP filter; null
     * when there is none or the bundle is not started.
     */
    public static ServiceReference<?> findAdapterBundleForService(String className, String filter) {
        // Read once into a local so a concurrent stop can't null it between the check and the
        // lookup.
        BundleContext context = bundleContext;
        if (context == null) {
            return null;
        }
        return OsgiServiceReferenceUtils.getServiceReference(context, className, filter);
    }

    /**
     * The service object behind the reference; null when it is gone or the bundle is not started.
     */
    public static Object getServiceObject(ServiceReference<?> serviceReference) {
        // Read once for the same reason as in findAdapterBundleForService.
        BundleContext context = bundleContext;
        if (context == null) {
            return null;
        }
        return context.getService(serviceReference);
    }
}
