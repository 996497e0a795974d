package com.galvedex.service.exceptions;

/**
 * No product bundle has the given name.
 */
public class NoSuchProductBundleException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so callers must handle a missing bundle.
     */
    public NoSuchProductBundleException(String message) {
        super(message);
    }
}
