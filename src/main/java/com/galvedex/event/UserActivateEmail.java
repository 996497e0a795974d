package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Payload of the mail telling a user the account was activated.
 */
@XStreamAlias("UserActivateEmail")
public class UserActivateEmail implements EventPayload {

    /**
     * Resolved through UserService.get when mailed, unlike the payloads that carry a username.
     */
    private final String userUuid;

    public UserActivateEmail(String userUuid) {
        this.userUuid = userUuid;
    }

    public String getUserUuid() {
        return userUuid;
    }
}
