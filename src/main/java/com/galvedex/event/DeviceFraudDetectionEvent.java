package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Payload of a fraud detected on a device.
 */
@XStreamAlias("DeviceFraudDetectionEvent")
public class DeviceFraudDetectionEvent implements EventPayload {
}
