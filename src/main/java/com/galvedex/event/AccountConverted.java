package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Payload of an account converted to another account type.
 */
@XStreamAlias("AccountConverted")
public class AccountConverted implements EventPayload {
}
