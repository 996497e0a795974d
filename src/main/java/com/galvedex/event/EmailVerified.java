package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Payload of a user whose email address was verified.
 */
@XStreamAlias("EmailVerified")
public class EmailVerified implements EventPayload {

    /**
     * There is no getter; field-based serialization such as XStream still writes it.
     */
    private final Long userId;

    public EmailVerified(Long userId) {
        this.userId = userId;
    }
}
