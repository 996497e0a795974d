package com.galvedex.service.exceptions;

/**
 * Restricting, suspending or terminating an overdue account failed.
 */
public class SuspendAccountException extends JobException {

    private static final long serialVersionUID = 1L;

    /**
     * The message becomes the cause's toString(), or null for a null cause.
     */
    public SuspendAccountException(Throwable cause) {
        super(cause);
    }
}
