/*
 * Carries the suspended trial account's id; unlike TrialExpiryWarning, PortalEventMailer sends no
 * mail for it.
 */
package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Payload of a suspended trial account.
 */
@XStreamAlias("TrialSuspended")
public class TrialSuspended implements EventPayload {

    private final Long trialAccountId;

    public TrialSuspended(Long trialAccountId) {
        this.trialAccountId = trialAccountId;
    }
}
