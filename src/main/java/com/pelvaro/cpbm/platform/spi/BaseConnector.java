package com.pelvaro.cpbm.platform.spi;

/**
 * What every connector a factory initializes for a service instance offers.
 */
public interface BaseConnector {

    /**
     * The uuid of the service instance this connector was initialized for.
     */
    String getServiceInstanceUUID();
}
