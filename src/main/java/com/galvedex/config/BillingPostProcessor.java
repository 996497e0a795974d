package com.galvedex.config;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.springframework.stereotype.Component;

import com.galvedex.model.CurrencyValue;

/**
 * Rounding of billed amounts: the default rounding mode and the scale of a currency.
 */
@Component
public class BillingPostProcessor {

    private static final RoundingMode DEFAULT_ROUNDING_MODE = RoundingMode.HALF_UP;

    /** The mode used when no rounding mode is configured for a charge type; HALF_UP. */
    public RoundingMode getDefaultRoundingMode() {
        return DEFAULT_ROUNDING_MODE;
    }

    /** The amount rounded with the default mode to the currency's fraction digits. */
    public BigDecimal setScaleByCurrency(BigDecimal amount, CurrencyValue currency) {
        // With 2 fraction digits, 12.345 gives 12.35. With 0 digits, 12.5 gives 13, since HALF_UP
        // rounds ties away from zero.
        return amount.setScale(currency.getCurrency().getDefaultFractionDigits(), DEFAULT_ROUNDING_MODE);
    }
}
