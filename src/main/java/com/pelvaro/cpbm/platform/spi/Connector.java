package com.pelvaro.cpbm.platform.spi;

import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;

/**
 * A connector with its instance configuration, its status and the account and user lifecycle handlers.
 */
public interface Connector extends BaseConnector {

    /**
     * The configuration this connector was initialized with.
     */
    ServiceInstanceConfiguration getServiceInstanceConfiguration();

    /**
     * False when the connector's service is down.
     */
    boolean getStatus();

    /**
     * Registers tenants with the service and reads or sets their controls.
     */
    AccountLifeCycleHandler getAccountLifeCycleHandler();

    /**
     * Follows each user through registration, changes, enabling, disabling and termination.
     */
    UserLifeCycleHandler getUserLifeCycleHandler();
}
