package com.galvedex.service.exceptions;

/**
 * A failure writing to the directory server.
 */
public class LDAPException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LDAPException(String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString(), or null for a null cause.
     */
    public LDAPException(Throwable cause) {
        super(cause);
    }
}
