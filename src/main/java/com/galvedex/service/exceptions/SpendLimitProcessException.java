package com.galvedex.service.exceptions;

/**
 * The spend limit check of an account failed.
 */
public class SpendLimitProcessException extends JobException {

    private static final long serialVersionUID = 1L;

    /**
     * Extends JobException, and its only constructor takes a cause along with the message.
     */
    public SpendLimitProcessException(String message, Throwable cause) {
        super(message, cause);
    }
}
