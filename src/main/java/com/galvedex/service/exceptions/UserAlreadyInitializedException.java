package com.galvedex.service.exceptions;

/**
 * The user already has a spend summary on the statement.
 */
public class UserAlreadyInitializedException extends StatementAlreadyProvisionedException {

    private static final long serialVersionUID = 1L;

    /**
     * Being a StatementAlreadyProvisionedException, it is caught wherever that one is.
     */
    public UserAlreadyInitializedException(String message) {
        super(message);
    }
}
