package com.galvedex.model;

/**
 * Something that owns configuration values on a service instance: the service itself, an account
 * type (account controls) or a channel (channel settings).
 */
public interface ServiceInstanceConfigurer extends EntityBase {
}
