package com.pelvaro.cpbm.workflow.pendingaction.resolver;

import com.pelvaro.cpbm.core.workflow.model.Task;

/**
 * Builds the URL where a pending task is acted on.
 */
public interface ActionUrlResolver {

    /**
     * Throws NoSuchActionUrlException when no URL can be built for this particular task.
     */
    String resolve(Task task) throws NoSuchActionUrlException;
}
