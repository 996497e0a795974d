package com.galvedex.service.exceptions;

/**
 * A promotion has reached its maximum number of accounts.
 */
public class TrialMaxAccountReachedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, and since registerTrialAccount declares it, its callers must handle it.
     */
    public TrialMaxAccountReachedException(String message) {
        super(message);
    }
}
