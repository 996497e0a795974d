package com.galvedex.service;

import java.math.BigDecimal;

/**
 * Computes the tax on an amount; the tax rate adjusters implement it.
 */
public interface TaxEngine {

    /**
     * Returns the tax as a BigDecimal, which keeps the decimal arithmetic exact for money.
     */
    BigDecimal compute(BigDecimal amount);
}
