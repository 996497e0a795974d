/*
 * Checked failure of provisioning or updating a resource; callers must catch or declare it.
 */
package com.galvedex.service.exceptions;

/**
 * Provisioning or updating a resource failed.
 */
public class ProvisionResourceFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProvisionResourceFailedException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace is reported too.
     */
    public ProvisionResourceFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
