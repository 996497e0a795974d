package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Payload of a request to verify the email address of a user.
 */
@XStreamAlias("VerifyEmailRequest")
public class VerifyEmailRequest implements EventPayload {

    /**
     * Looked up by username when mailed. The mail carries a fresh authorization string.
     */
    private final String username;

    public VerifyEmailRequest(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
