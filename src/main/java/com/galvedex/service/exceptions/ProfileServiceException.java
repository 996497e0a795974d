/*
 * Unchecked failure of a profile operation, carrying only a message, with no cause constructor.
 */
package com.galvedex.service.exceptions;

/**
 * A profile operation failed.
 */
public class ProfileServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ProfileServiceException(String message) {
        super(message);
    }
}
