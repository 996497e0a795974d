package com.galvedex.service.exceptions;

/**
 * A channel could not be saved with the given values.
 */
public class ChannelEditFailedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers are not forced to catch it.
     */
    public ChannelEditFailedException(String message) {
        super(message);
    }
}
