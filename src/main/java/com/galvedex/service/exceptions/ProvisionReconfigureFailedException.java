/*
 * Checked failure of reconfiguring a provisioned resource, so callers must catch or declare it;
 * message and cause are both required.
 */
package com.galvedex.service.exceptions;

/**
 * Reconfiguring a provisioned resource failed.
 */
public class ProvisionReconfigureFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProvisionReconfigureFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
