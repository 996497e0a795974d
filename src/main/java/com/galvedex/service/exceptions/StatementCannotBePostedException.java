package com.galvedex.service.exceptions;

/**
 * The account statement is not ready to be posted.
 */
public class StatementCannotBePostedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, and it carries only a message with no cause.
     */
    public StatementCannotBePostedException(String message) {
        super(message);
    }
}
