package com.galvedex.service.exceptions;

/**
 * A usage query cannot be answered.
 */
public class UsageServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every caller of a declaring method must handle it.
     */
    public UsageServiceException(String message) {
        super(message);
    }
}
