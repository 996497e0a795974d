package com.galvedex.service.exceptions;

/**
 * A subscription cannot be created for the given values.
 */
public class SubscriptionServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, and it carries only a message with no cause.
     */
    public SubscriptionServiceException(String message) {
        super(message);
    }
}
