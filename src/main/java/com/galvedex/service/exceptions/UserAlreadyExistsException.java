package com.galvedex.service.exceptions;

/**
 * A user with the given name already exists.
 */
public class UserAlreadyExistsException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so createUserInTenant callers must handle an existing user.
     */
    public UserAlreadyExistsException(String message) {
        super(message);
    }
}
