package com.galvedex.service.exceptions;

/**
 * Base of the failures of a billing job run.
 */
public class JobException extends Exception {

    private static final long serialVersionUID = 1L;

    public JobException(String message) {
        super(message);
    }

    public JobException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Checked base class, and its message comes from the cause when built with only a cause.
     */
    public JobException(Throwable cause) {
        super(cause);
    }
}
