package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Payload of the mail telling a user the account was deactivated.
 */
@XStreamAlias("UserDeactivateEmail")
public class UserDeactivateEmail implements EventPayload {

    /**
     * Resolved through UserService.get when mailed, unlike the payloads that carry a username.
     */
    private final String userUuid;

    public UserDeactivateEmail(String userUuid) {
        this.userUuid = userUuid;
    }

    public String getUserUuid() {
        return userUuid;
    }
}
