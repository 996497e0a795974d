package com.galvedex.service.exceptions;

/**
 * A trial or promotion code is unknown or not valid here.
 */
public class TrialCodeInvalidException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, and since registerTrialAccount declares it, its callers must handle it.
     */
    public TrialCodeInvalidException(String message) {
        super(message);
    }
}
