package com.pelvaro.cpbm.workflow.pendingaction.resolver;

/**
 * The resolver cannot build an action URL for the task.
 */
public class NoSuchActionUrlException extends Exception {

    /**
     * A fixed value keeps serialized instances compatible across builds.
     */
    private static final long serialVersionUID = 1L;
}
