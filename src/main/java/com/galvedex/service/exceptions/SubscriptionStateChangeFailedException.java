package com.galvedex.service.exceptions;

/**
 * A subscription cannot move to the requested state.
 */
public class SubscriptionStateChangeFailedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, and it carries only a message with no cause.
     */
    public SubscriptionStateChangeFailedException(String message) {
        super(message);
    }
}
