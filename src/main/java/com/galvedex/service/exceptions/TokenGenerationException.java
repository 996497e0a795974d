package com.galvedex.service.exceptions;

/**
 * A promotion token could not be generated.
 */
public class TokenGenerationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, and it carries only a message with no cause.
     */
    public TokenGenerationException(String message) {
        super(message);
    }
}
