package com.galvedex.persistence;

import com.galvedex.model.UserHandle;

import java.util.List;

/**
 * A plain handle can match several rows, hence a list ordered newest first.
 */
public interface UserHandleDAO extends GenericDAO<UserHandle> {

    /**
     * Handles of the service instance with the given plain handle, newest first; soft-deleted ones
     * only with includeRemoved.
     */
    List<UserHandle> findByInstanceAndHandle(String serviceInstanceUuid, String handle, boolean includeRemoved);
}
