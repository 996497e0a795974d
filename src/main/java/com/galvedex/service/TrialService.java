package com.galvedex.service;

import com.galvedex.model.Tenant;
import com.galvedex.model.TrialAccount;
import com.galvedex.service.exceptions.TrialCodeInvalidException;
import com.galvedex.service.exceptions.TrialMaxAccountReachedException;

/**
 * Registers and tracks trial accounts.
 */
public interface TrialService {

    TrialAccount registerTrialAccount(String trialCode, Tenant tenant)
            throws TrialCodeInvalidException, TrialMaxAccountReachedException;
}
