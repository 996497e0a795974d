package com.galvedex.service.exceptions;

/**
 * Processing a usage batch failed.
 */
public class UsageException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, unlike the unchecked MediationException and SubscriptionMapperException.
     */
    public UsageException(String message) {
        super(message);
    }
}
