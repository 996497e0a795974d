package com.galvedex.internal.service;

/**
 * A service that sets itself up from the customization resources once bootstrap has loaded them.
 */
public interface CustomizationInitializerService {

    /**
     * Call only after bootstrap has loaded the customization resources.
     */
    public void initialize();

}
