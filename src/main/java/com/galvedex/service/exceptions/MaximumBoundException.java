package com.galvedex.service.exceptions;

import com.galvedex.service.external.exception.SequenceException;

/**
 * A sequence that does not rotate went past its maximum value.
 */
public class MaximumBoundException extends SequenceException {

    /**
     * Shares SequenceException with MinimumBoundException, so one catch handles both bounds.
     */
    private static final long serialVersionUID = 1L;

    public MaximumBoundException(String message) {
        super(message);
    }
}
