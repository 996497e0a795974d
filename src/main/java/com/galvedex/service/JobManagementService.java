package com.galvedex.service;

/**
 * Records and looks up the status of scheduled jobs.
 */
public interface JobManagementService {
}
