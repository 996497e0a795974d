/*
 * Carries a user name and the id of alert preferences to any topic subscribers and to the mailer,
 * which sends a verification request.
 */
package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Payload of a request to verify an additional alert email address.
 */
@XStreamAlias("VerifyAlertEmailRequest")
public class VerifyAlertEmailRequest implements EventPayload {

    private final String username;

    /**
     * The mailer loads the preferences by this id and mails their address, with an authorization
     * string of the preferences' user.
     */
    private final Long userAlertPreferencesId;

    public VerifyAlertEmailRequest(String username, Long userAlertPreferencesId) {
        this.username = username;
        this.userAlertPreferencesId = userAlertPreferencesId;
    }

    public String getUsername() {
        return username;
    }

    public Long getUserAlertPreferencesId() {
        return userAlertPreferencesId;
    }
}
