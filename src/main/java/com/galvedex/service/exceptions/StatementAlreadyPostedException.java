package com.galvedex.service.exceptions;

/**
 * The account statement is already posted.
 */
public class StatementAlreadyPostedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so posting code need not declare it.
     */
    public StatementAlreadyPostedException(String message) {
        super(message);
    }
}
