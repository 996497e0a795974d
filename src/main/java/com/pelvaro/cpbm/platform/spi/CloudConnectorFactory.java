package com.pelvaro.cpbm.platform.spi;

import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;

/**
 * OSGi service a connector bundle publishes to build its connector for each service instance.
 */
public interface CloudConnectorFactory<T extends BaseConnector> {

    /**
     * A CLOUD connector serves many instances; the others name the OSS category they fill.
     */
    enum ConnectorType {
        /**
         * Only CLOUD names a service. The rest name the OSS category the connector fills.
         */
        CLOUD, PAYMENT_GATEWAY, CREDITCARD_FRAUD_CONTROL, OSS
    }

    /**
     * Tells the platform which kind of connector initialize returns.
     */
    ConnectorType getConnectorType();

    /**
     * Builds the connector for one service instance from its configuration.
     */
    T initialize(ServiceInstanceConfiguration serviceInstanceConfiguration);
}
