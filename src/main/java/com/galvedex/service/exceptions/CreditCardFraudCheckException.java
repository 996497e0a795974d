package com.galvedex.service.exceptions;

/**
 * The fraud check rejected the credit card details.
 */
public class CreditCardFraudCheckException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every caller must catch or declare it.
     */
    public CreditCardFraudCheckException(String message) {
        super(message);
    }
}
