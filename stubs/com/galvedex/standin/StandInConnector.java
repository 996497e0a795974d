package com.galvedex.standin;

import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.pelvaro.cpbm.platform.spi.Connector;

/**
 * Stand-in, not an outside connector: what the payment and fraud stand-in connectors of
 * stubs/bundles share, an instance that keeps the configuration the portal initialized it with and
 * is always up.
 */
public abstract class StandInConnector implements Connector {

    private final ServiceInstanceConfiguration configuration;

    protected StandInConnector(ServiceInstanceConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public String getServiceInstanceUUID() {
        return configuration.getInstanceUUID();
    }

    @Override
    public ServiceInstanceConfiguration getServiceInstanceConfiguration() {
        return configuration;
    }

    @Override
    public boolean getStatus() {
        return true;
    }
}
