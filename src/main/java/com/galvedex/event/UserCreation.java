package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Map;

/**
 * Payload of a created user, with the custom values for the welcome mail.
 */
@XStreamAlias("UserCreation")
public class UserCreation implements EventPayload {

    private final String username;

    /**
     * Put into the welcome mail model as customEmailInfo. It is held as given and not copied.
     */
    private final Map<String, String> customEmailInfo;

    public UserCreation(String username, Map<String, String> customEmailInfo) {
        this.username = username;
        this.customEmailInfo = customEmailInfo;
    }

    public String getUsername() {
        return username;
    }

    public Map<String, String> getCustomEmailInfo() {
        return customEmailInfo;
    }
}
