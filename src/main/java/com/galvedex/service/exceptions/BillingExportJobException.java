/*
 * Unchecked failure of a billing export run; its one constructor needs both a message and the
 * cause.
 */
package com.galvedex.service.exceptions;

/**
 * A billing export run failed.
 */
public class BillingExportJobException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BillingExportJobException(String message, Throwable cause) {
        super(message, cause);
    }
}
