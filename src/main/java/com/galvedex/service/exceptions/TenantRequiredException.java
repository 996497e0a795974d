package com.galvedex.service.exceptions;

/**
 * A user operation needs a valid tenant.
 */
public class TenantRequiredException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, unlike UserAlreadyExistsException, which is declared next to it.
     */
    public TenantRequiredException(String message) {
        super(message);
    }
}
