package com.galvedex.service;

import com.galvedex.model.CurrencyValue;

/**
 * Looks up currencies.
 */
public interface CurrencyValueService {

    /**
     * Returns null when no currency has this code.
     */
    CurrencyValue locateBYCurrencyCode(String currencyCode);
}
