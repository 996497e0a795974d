package com.galvedex.service.exceptions;

/**
 * A tenant cannot move to the requested state.
 */
public class TenantStateChangeFailedException extends RuntimeException {

    /**
     * No constructor is declared, so only the no-argument one exists and getMessage() returns
     * null.
     */
    private static final long serialVersionUID = 1L;
}
