package com.galvedex.service.external.exception;

/**
 * Base of the failures of a number sequence.
 */
public class SequenceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * It is unchecked, so sequence calls need no throws clause for it.
     */
    public SequenceException(String message) {
        super(message);
    }
}
