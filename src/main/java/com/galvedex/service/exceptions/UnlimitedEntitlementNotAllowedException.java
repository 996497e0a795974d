package com.galvedex.service.exceptions;

/**
 * An unlimited entitlement is not allowed here.
 */
public class UnlimitedEntitlementNotAllowedException extends RuntimeException {

    /**
     * No constructor is declared, so only the no-argument one exists and getMessage() returns
     * null.
     */
    private static final long serialVersionUID = 1L;
}
