/*
 * Unchecked failure of a billing administration operation, built from a message, a cause, or both.
 */
package com.galvedex.service.exceptions;

/**
 * A billing administration operation failed.
 */
public class BillingAdminServiceException extends RuntimeException {

    /**
     * An explicit version keeps the serialized form from resting on a computed one.
     */
    private static final long serialVersionUID = 1L;

    public BillingAdminServiceException(String message) {
        super(message);
    }

    public BillingAdminServiceException(Throwable cause) {
        super(cause);
    }

    public BillingAdminServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
