package com.pelvaro.cpbm.platform.admin.service.exceptions;

/**
 * A failure validating, registering or updating a connector's service definition.
 */
public class ConnectorManagementServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectorManagementServiceException(String errorMessage, Exception cause) {
        super(errorMessage, cause);
    }

    /**
     * Returns the same value as getMessage.
     */
    public String getErrorMessage() {
        return getMessage();
    }
}
