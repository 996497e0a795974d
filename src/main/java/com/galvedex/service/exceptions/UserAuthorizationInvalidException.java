/*
 * Unchecked rejection of an invalid user authorization string.
 */
package com.galvedex.service.exceptions;

/**
 * A user authorization string is not valid.
 */
public class UserAuthorizationInvalidException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UserAuthorizationInvalidException(String message) {
        super(message);
    }

    /**
     * Wraps another failure; the message then comes from the cause's toString.
     */
    public UserAuthorizationInvalidException(Throwable cause) {
        super(cause);
    }
}
