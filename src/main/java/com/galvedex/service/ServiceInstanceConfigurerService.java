package com.galvedex.service;

import java.util.Map;

import com.galvedex.model.AccountType;

/**
 * Gives the account controls an account type has on a service instance.
 */
public interface ServiceInstanceConfigurerService {

    /**
     * May return null or an empty map when the account type has no configuration.
     */
    Map<String, String> getConfiguration(AccountType accountType, String serviceInstanceUuid);
}
