package com.galvedex.service;

/**
 * Registers or unregisters the API of a service instance.
 */
public interface APIRegistryService {

    /**
     * add true registers the instance's API; false unregisters it.
     */
    void register(String serviceInstanceUuid, boolean add);
}
