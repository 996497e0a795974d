package com.pelvaro.cpbm.platform.spi;

import java.util.List;

/**
 * A cloud connector's lists of the values its filters and resource components can take.
 */
public interface MetadataRegistry {

    /**
     * The values the named filter can take for this tenant and user.
     */
    List<FilterComponent> getFilterValues(String tenantHandle, String userHandle, String filterName);

    /**
     * The values a component of the named resource type can take.
     */
    List<ResourceComponent> getResourceComponentValues(String resourceTypeName, String componentName);
}
