package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Payload of a password reset asked for a user.
 */
@XStreamAlias("PasswordResetRequest")
public class PasswordResetRequest implements EventPayload {

    /**
     * Looked up by username when mailed. The mail carries a fresh authorization string.
     */
    private final String username;

    public PasswordResetRequest(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
