package com.galvedex.service.impl;

import com.galvedex.service.APIRegistryService;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Keeps, in memory, the cloud service instances whose API is registered, with the time each was
 * registered or last updated.
 */
@Service("apiRegistryService")
public class APIRegistryServiceImpl implements APIRegistryService {

    private static final Logger logger = Logger.getLogger(APIRegistryServiceImpl.class);

    /**
     * Maps each service instance uuid to the time of its last registration, kept only in memory.
     */
    private final ConcurrentMap<String, Date> registrations = new ConcurrentHashMap<String, Date>();

    /**
     * add is true for a new instance and false for an updated one; either way the instance is
     * registered afterwards, stamped with the current time.
     */
    @Override
    public void register(String serviceInstanceUuid, boolean add) {
        // put replaces any earlier stamp and returns it, or null when the instance is new. A null
        // uuid throws NullPointerException, because the concurrent map takes no null keys.
        Date previous = registrations.put(serviceInstanceUuid, new Date());
        if (add) {
            logger.info("Registered the API of service instance " + serviceInstanceUuid);
        } else {
            logger.info("Updated the API registration of service instance " + serviceInstanceUuid
                    + (previous == null ? " (not registered before)" : ""));
        }
    }
}
