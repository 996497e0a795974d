package com.pelvaro.cpbm.workflow.pendingaction.resolver;

/**
 * Finds the action URL resolver for a task type.
 */
public interface ActionUrlResolverRegistry {

    /**
     * Throws NoSuchActionUrlResolverException when no resolver is registered for the type.
     */
    ActionUrlResolver getResolver(String taskType) throws NoSuchActionUrlResolverException;
}
