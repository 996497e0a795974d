package com.galvedex.service;

import com.galvedex.model.Tenant;
import com.galvedex.model.TrialAccount;
import com.galvedex.service.exceptions.TrialCodeInvalidException;
import com.galvedex.service.exceptions.TrialMaxAccountReachedException;

import java.util.List;

/**
 * Registers and tracks trial accounts.
 */
public interface TrialService {

    /**
     * Both exceptions are checked, so callers must handle an invalid code and a promotion at its
     * account limit.
     */
    TrialAccount registerTrialAccount(String trialCode, Tenant tenant)
            throws TrialCodeInvalidException, TrialMaxAccountReachedException;

    /** One page (1-based) of the trials that have neither expired nor converted. */
    List<TrialAccount> getActiveTrials(int page, int perPage);

    /** Warns, suspends or ends one trial according to its expiry date. */
    void investigateTrialExpiry(TrialAccount account) throws Exception;

    void save(TrialAccount account);

    void terminate(TrialAccount account, String memo);

    void suspend(TrialAccount account, String memo);

    /**
     * id is a boxed Long, so null can be passed.
     */
    TrialAccount locate(Long id);
}
