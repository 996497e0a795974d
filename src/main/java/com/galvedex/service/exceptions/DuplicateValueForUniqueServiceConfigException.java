package com.galvedex.service.exceptions;

/**
 * A unique service configuration value is already used by another instance.
 */
public class DuplicateValueForUniqueServiceConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    public DuplicateValueForUniqueServiceConfigException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Same text as getMessage(), and null when built with a null message.
     */
    public String getErrorMessage() {
        return getMessage();
    }
}
