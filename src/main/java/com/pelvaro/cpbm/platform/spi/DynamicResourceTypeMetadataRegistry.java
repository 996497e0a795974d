package com.pelvaro.cpbm.platform.spi;

import java.util.List;

/**
 * A metadata registry whose resource types depend on the tenant and user handles.
 */
public interface DynamicResourceTypeMetadataRegistry extends MetadataRegistry {

    /**
     * The resource types available to this tenant and user, given their handles.
     */
    List<String> getResourceTypes(String tenantHandle, String userHandle);
}
