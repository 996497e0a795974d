package com.pelvaro.cpbm.platform.spi;

import com.galvedex.model.Tenant;

import java.util.Map;

/**
 * Connector calls that sign a tenant up with the service and read or set its controls.
 */
public interface AccountLifeCycleHandler {

    /**
     * Expected to add an ACTIVE handle to the tenant, or throw.
     */
    void register(Tenant tenant, Map<String, String> accountConfig);

    /**
     * The tenant's current controls on the service, as name-value pairs.
     */
    Map<String, String> getControls(Tenant tenant);

    /**
     * Applies the given name-value controls to the tenant on the service.
     */
    void setControls(Tenant tenant, Map<String, String> controls);
}
