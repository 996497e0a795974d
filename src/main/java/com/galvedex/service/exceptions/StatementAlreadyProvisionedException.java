package com.galvedex.service.exceptions;

/**
 * The account already has its statements set up.
 */
public class StatementAlreadyProvisionedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, and it carries only a message with no cause.
     */
    public StatementAlreadyProvisionedException(String message) {
        super(message);
    }
}
