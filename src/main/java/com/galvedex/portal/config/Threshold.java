package com.galvedex.portal.config;

/**
 * A configured limit, with the value that applies when the configuration sets none.
 */
public enum Threshold {
    ;

    /**
     * Fixed per constant and read through getDefaultValue.
     */
    private final int defaultValue;

    private Threshold(int defaultValue) {
        this.defaultValue = defaultValue;
    }

    public int getDefaultValue() {
        return defaultValue;
    }
}
