package com.pelvaro.cpbm.platform.spi;

import com.galvedex.model.User;

import java.util.Map;

/**
 * Connector calls that follow a user through its life on the service.
 */
public interface UserLifeCycleHandler {

    /**
     * Expected to add an ACTIVE handle to the user, or throw.
     */
    void register(User user);

    /**
     * Applies the user's changed details on the service.
     */
    void update(User user);

    void enable(User user);

    /**
     * Suspends the user on the service; enable lets it back in.
     */
    void disable(User user);

    /**
     * Ends the user on the service for good.
     */
    void terminate(User user);

    Map<String, String> getControls(User user);

    void setControls(User user, Map<String, String> controls);
}
