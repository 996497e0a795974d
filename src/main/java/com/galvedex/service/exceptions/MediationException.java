/*
 * Unchecked failure of mediating a usage record; the constructor requires both message and cause.
 */
package com.galvedex.service.exceptions;

/**
 * Mediating a usage record failed.
 */
public class MediationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MediationException(String message, Throwable cause) {
        super(message, cause);
    }
}
