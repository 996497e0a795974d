package com.galvedex.usage.model;

/**
 * Scope of an aggregated usage query: one user, one tenant or all tenants.
 */
public enum UsageFetchLevel {
    /**
     * ALL spans every tenant; USER is the narrowest.
     */
    USER, TENANT, ALL
}
