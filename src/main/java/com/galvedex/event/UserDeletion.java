/*
 * Carries the deleted user's name to any topic subscribers; no mail is sent for it.
 */
package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Payload of a deleted user.
 */
@XStreamAlias("UserDeletion")
public class UserDeletion implements EventPayload {

    private final String username;

    public UserDeletion(String username) {
        this.username = username;
    }
}
