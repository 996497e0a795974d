/*
 * Unchecked failure of a billing operation, given a message alone or with the underlying cause.
 */
package com.galvedex.service.exceptions;

/**
 * A billing operation failed.
 */
public class BillingServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BillingServiceException(String message) {
        super(message);
    }

    public BillingServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
