package com.galvedex.service.exceptions;

/**
 * The tenant cannot take another user.
 */
public class TenantMaxUserLimitExhaustedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers are not forced to catch it.
     */
    public TenantMaxUserLimitExhaustedException(String message) {
        super(message);
    }
}
