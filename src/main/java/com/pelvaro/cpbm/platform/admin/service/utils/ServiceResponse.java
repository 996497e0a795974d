/*
 * Mutable result holder filled through setters: a status, a message, the exception behind a
 * failure, and the name and version of the service involved. Nothing is derived here; each value
 * is only what a caller stored.
 */
package com.pelvaro.cpbm.platform.admin.service.utils;

/**
 * Outcome of a connector registration or instance add/update: status, message and any exception.
 */
public class ServiceResponse {

    /** Whether the operation succeeded. */
    public enum Status {
        SUCCESS, FAILURE
    }

    /**
     * No default is assigned, so a response that is never given a status is neither SUCCESS nor
     * FAILURE but null.
     */
    private Status status;

    private String message;

    /**
     * Kept alongside the message so callers can inspect the cause; the message is not built from
     * it.
     */
    private Exception exception;

    private String serviceName;

    private String version;

    private Long existingServiceId;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setExistingServiceId(Long existingServiceId) {
        this.existingServiceId = existingServiceId;
    }
}
