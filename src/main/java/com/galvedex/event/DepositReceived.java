package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Payload of a deposit received for an account.
 */
@XStreamAlias("DepositReceived")
public class DepositReceived implements EventPayload {
}
