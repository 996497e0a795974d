package com.galvedex.portal.config;

/**
 * The sender addresses that mail goes out under; the configuration maps each to a setting.
 */
public enum EmailAlias {
    OUTBOUND, INTERNAL, SALES, BILLING_UPDATE, HELP_DESK
}
