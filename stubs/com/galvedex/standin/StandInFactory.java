package com.galvedex.standin;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import com.pelvaro.cpbm.platform.spi.BaseConnector;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;

/**
 * Stand-in, not an outside connector: the activator the three stand-in bundles share. It
 * publishes the bundle's connector factory under its connector ref, in the property that
 * ConnectorManagementServiceImpl looks factories up by.
 */
public abstract class StandInFactory<T extends BaseConnector> implements BundleActivator, CloudConnectorFactory<T> {

    private final String ref;

    protected StandInFactory(String ref) {
        this.ref = ref;
    }

    @Override
    public void start(BundleContext context) {
        Hashtable<String, Object> properties = new Hashtable<String, Object>();
        properties.put("org.springframework.osgi.bean.name", ref);
        context.registerService(CloudConnectorFactory.class.getName(), this, properties);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
