package com.galvedex.model;

/**
 * Payment modes an account type allows, combined as a bit mask in AccountType.paymentModes.
 */
public enum PaymentMode {
    /**
     * Each mode needs its own bit; the next ones would take 2, then 4.
     */
    INVOICE(1);

    private final int mask;

    PaymentMode(int mask) {
        this.mask = mask;
    }

    public int getMask() {
        return mask;
    }
}
