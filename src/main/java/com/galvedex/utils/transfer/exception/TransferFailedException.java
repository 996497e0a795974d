package com.galvedex.utils.transfer.exception;

/**
 * Thrown when a transfer can't be set up or its copy fails.
 */
public class TransferFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked. RemoteTransfer rethrows it as the cause of an IOException.
     */
    public TransferFailedException(String message, Throwable cause) {
        super(message, cause);
    }

}
