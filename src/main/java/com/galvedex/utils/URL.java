package com.galvedex.utils;

/**
 * An absolute link into the portal, built from its public host, port and context path.
 */
public class URL {

    private final String host;
    private final int port;
    private final String contextPath;
    private final String path;
    private final boolean secure;

    public URL(String host, int port, String contextPath, String path, boolean secure) {
        this.host = host;
        this.port = port;
        this.contextPath = contextPath;
        this.path = path;
        this.secure = secure;
    }

    @Override
    public String toString() {
        // The port is always written, even 80 or 443. No slash is added between parts, so
        // contextPath and path need their own leading slash.
        return (secure ? "https" : "http") + "://" + host + ":" + port + (contextPath == null ? "" : contextPath)
                + (path == null ? "" : path);
    }

}
