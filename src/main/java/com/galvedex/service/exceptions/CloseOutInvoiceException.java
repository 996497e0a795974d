/*
 * Checked failure of creating a close out invoice; as a JobException it is caught by any handler
 * of that base type.
 */
package com.galvedex.service.exceptions;

/**
 * Creating a close out invoice failed.
 */
public class CloseOutInvoiceException extends JobException {

    private static final long serialVersionUID = 1L;

    public CloseOutInvoiceException(String message) {
        super(message);
    }

    public CloseOutInvoiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
