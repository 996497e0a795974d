package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Payload of a change to the payment information of an account.
 */
@XStreamAlias("PaymentInfoChangeEvent")
public class PaymentInfoChangeEvent implements EventPayload {
}
