package com.galvedex.service;

/**
 * Builds the dashboard data of a tenant or user.
 */
public interface HomeService {
}
