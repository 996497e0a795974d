package com.galvedex.internal.service;

/**
 * Registers tenants and users with the connectors of service instances.
 */
public interface ConnectorRegisterService {

}
