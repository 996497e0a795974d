package com.galvedex.service.exceptions;

/**
 * The payment run for an account failed.
 */
public class PaymentJobException extends JobException {

    /**
     * Extends JobException, so a catch of JobException also catches this one.
     */
    private static final long serialVersionUID = 1L;

    public PaymentJobException(String message) {
        super(message);
    }

    public PaymentJobException(String message, Throwable cause) {
        super(message, cause);
    }
}
