package com.galvedex.service.external.exception;

/**
 * No sequence has the given name.
 */
public class NoSuchSequenceException extends SequenceException {

    private static final long serialVersionUID = 1L;

    /**
     * Any catch of SequenceException also catches this missing-name case.
     */
    public NoSuchSequenceException(String message) {
        super(message);
    }
}
