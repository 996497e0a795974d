package com.galvedex.service;

/**
 * Marks a service that looks up portal objects.
 */
public interface ObjectLookupService {
}
