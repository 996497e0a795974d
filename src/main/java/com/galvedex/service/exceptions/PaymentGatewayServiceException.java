package com.galvedex.service.exceptions;

/**
 * A payment gateway call failed.
 */
public class PaymentGatewayServiceException extends RuntimeException {

    /**
     * No constructor is declared, so only the no-argument one exists and getMessage() returns
     * null.
     */
    private static final long serialVersionUID = 1L;
}
