package com.galvedex.billing.job.service;

import com.galvedex.service.exceptions.JobException;

/**
 * A billing job step run for one tenant at a time.
 */
public interface BillingProcess {

    /**
     * Called for one tenant at a time; failures are reported as JobException.
     */
    void process(String tenantParam) throws JobException;
}
