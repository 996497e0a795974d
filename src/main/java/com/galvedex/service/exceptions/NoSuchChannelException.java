package com.galvedex.service.exceptions;

/**
 * No channel has the given name.
 */
public class NoSuchChannelException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so callers must handle a missing channel.
     */
    public NoSuchChannelException(String message) {
        super(message);
    }
}
