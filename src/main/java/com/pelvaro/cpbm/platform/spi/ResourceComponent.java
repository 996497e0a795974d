package com.pelvaro.cpbm.platform.spi;

/**
 * One value a resource component can take, with its display name.
 */
public interface ResourceComponent {

    /**
     * The display name of the value.
     */
    String getName();

    /**
     * The value itself, which getName labels.
     */
    String getValue();
}
