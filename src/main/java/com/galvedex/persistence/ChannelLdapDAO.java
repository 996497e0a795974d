package com.galvedex.persistence;

import com.galvedex.model.Channel;

/**
 * DAO interface definition for the directory server entry of a {@link Channel}.
 */
public interface ChannelLdapDAO {
    /**
     * Adds the channel's entry to the directory server.
     */
    void create(Channel channel);
    void update(Channel channel);
    /**
     * Removes the channel entry together with the entries under it.
     */
    void delete(Channel channel);
}
