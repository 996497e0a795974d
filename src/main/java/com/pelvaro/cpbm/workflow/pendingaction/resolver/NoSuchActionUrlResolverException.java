package com.pelvaro.cpbm.workflow.pendingaction.resolver;

/**
 * No action URL resolver is registered for the task type.
 */
public class NoSuchActionUrlResolverException extends Exception {

    /**
     * A fixed value keeps serialized instances compatible across builds.
     */
    private static final long serialVersionUID = 1L;
}
