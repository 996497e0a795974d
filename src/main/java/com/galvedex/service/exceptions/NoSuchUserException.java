/*
 * Unchecked signal that a requested user does not exist.
 */
package com.galvedex.service.exceptions;

/**
 * The requested user does not exist.
 */
public class NoSuchUserException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NoSuchUserException(String message) {
        super(message);
    }

    public NoSuchUserException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * With only a cause, Throwable takes the message from the cause's toString.
     */
    public NoSuchUserException(Throwable cause) {
        super(cause);
    }
}
