package com.pelvaro.cpbm.platform.spi;

/**
 * One value a service filter can take, with its display name.
 */
public interface FilterComponent {

    /**
     * The display name of the value.
     */
    String getName();

    /**
     * The value itself, which getName labels.
     */
    String getValue();
}
