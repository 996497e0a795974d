package com.pelvaro.cpbm.workflow.pendingaction.resolver.impl;

import com.pelvaro.cpbm.workflow.pendingaction.resolver.ActionUrlResolver;
import com.pelvaro.cpbm.workflow.pendingaction.resolver.ActionUrlResolverRegistry;
import com.pelvaro.cpbm.workflow.pendingaction.resolver.NoSuchActionUrlResolverException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds the ActionUrlResolver beans of the context, each registered for the task type that is its
 * bean name.
 */
@Service("actionUrlResolverRegistry")
public class ActionUrlResolverRegistryImpl implements ActionUrlResolverRegistry {

    /**
     * A static logger is shared by every instance of the registry.
     */
    private static Logger logger = Logger.getLogger(ActionUrlResolverRegistryImpl.class);

    /** Resolvers by bean name; stays empty when the context has none. */
    @Autowired(required = false)
    private Map<String, ActionUrlResolver> resolvers = new HashMap<String, ActionUrlResolver>();

    @Override
    public ActionUrlResolver getResolver(String taskType) throws NoSuchActionUrlResolverException {
        // Matches the exact bean name. A type with no such bean, or a null type, finds nothing.
        ActionUrlResolver resolver = resolvers.get(taskType);
        // A missing resolver is logged only at debug level. The caller sees the checked exception,
        // which carries no message.
        if (resolver == null) {
            logger.debug("No action URL resolver registered for task type " + taskType);
            throw new NoSuchActionUrlResolverException();
        }
        return resolver;
    }
}
