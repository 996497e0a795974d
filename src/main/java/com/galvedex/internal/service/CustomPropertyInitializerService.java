package com.galvedex.internal.service;

/**
 * Loads the custom field settings of the customization resources.
 */
public interface CustomPropertyInitializerService {

    /**
     * Same signature as CustomizationInitializerService.initialize, but it is a separate type.
     */
    public void initialize();

}
