package com.galvedex.service.exceptions;

import com.galvedex.service.external.exception.SequenceException;

/**
 * A sequence that does not rotate went below its minimum value.
 */
public class MinimumBoundException extends SequenceException {

    /**
     * Shares SequenceException with MaximumBoundException, so one catch handles both bounds.
     */
    private static final long serialVersionUID = 1L;

    public MinimumBoundException(String message) {
        super(message);
    }
}
