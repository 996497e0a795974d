package com.galvedex.service.exceptions;

/**
 * An uploaded file could not be stored.
 */
public class FileUploadException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps the underlying cause so its stack trace is reported too.
     */
    public FileUploadException(String message, Throwable cause) {
        super(message, cause);
    }
}
