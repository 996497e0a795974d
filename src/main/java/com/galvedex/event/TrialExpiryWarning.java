package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Payload of a warning that a trial account is about to expire.
 */
@XStreamAlias("TrialExpiryWarning")
public class TrialExpiryWarning implements EventPayload {

    private final Long trialAccountId;

    /**
     * The mailer reads the trial account again by this id, so the account must still exist when
     * the event is sent.
     */
    public TrialExpiryWarning(Long trialAccountId) {
        this.trialAccountId = trialAccountId;
    }

    public Long getTrialAccountId() {
        return trialAccountId;
    }
}
