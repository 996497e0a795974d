package com.galvedex.internal.service;

import com.galvedex.model.User;

/**
 * Gives the user on whose behalf the current operation runs.
 */
public interface ActorService {

    /**
     * The result follows whoever is authenticated on the calling thread.
     */
    User getActor();
}
