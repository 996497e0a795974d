package com.galvedex.service.exceptions;

/**
 * A cloud service connector could not be used.
 */
public class CloudServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, and with only a message constructor no cause is kept.
     */
    public CloudServiceException(String message) {
        super(message);
    }
}
