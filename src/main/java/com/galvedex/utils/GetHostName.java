package com.galvedex.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * The name of the host this portal runs on.
 */
public final class GetHostName {

    private static final Logger logger = Logger.getLogger(GetHostName.class);

    private GetHostName() {
    }

    /** The local host's name, or null when it cannot be resolved. */
    public static String getHostName() {
        try {
            // Gives null instead of throwing, so callers must check for null before use.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            logger.warn("Could not resolve the local host name", e);
            return null;
        }
    }
}
