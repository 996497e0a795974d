package com.galvedex.service.exceptions;

/**
 * Mapping a usage record to a subscription failed.
 */
public class SubscriptionMapperException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, and it keeps the cause of the failed mapping.
     */
    public SubscriptionMapperException(String message, Throwable cause) {
        super(message, cause);
    }
}
