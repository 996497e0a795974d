package com.galvedex.service.exceptions;

/**
 * An email could not be sent.
 */
public class EmailDeliveryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The message becomes the cause's toString(), or null for a null cause.
     */
    public EmailDeliveryException(Throwable cause) {
        super(cause);
    }
}
