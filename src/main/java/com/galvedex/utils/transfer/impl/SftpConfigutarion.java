/*
 * Mutable holder of SFTP transfer settings read by SftpTransfer. Besides source and target URLs it
 * carries optional connection options. SftpTransfer applies an option only when it is non-null, or
 * non-zero for the proxy port. Unset options keep the VFS defaults.
 */
package com.galvedex.utils.transfer.impl;

import com.galvedex.utils.transfer.TransferConfiguration;

import java.io.File;

public class SftpConfigutarion implements TransferConfiguration {

    /**
     * Both URLs stay null until set, and SftpTransfer's init rejects a null one.
     */
    private String sourceResouceUrl = null;
    private String targetResourceUrl = null;
    /**
     * Null means no timeout is set on the connection options.
     */
    private Integer timeout = null;
    /**
     * Passed unchanged to the VFS SFTP compression option when non-null.
     */
    private String compression;
    /**
     * Key files passed to the VFS identities option. Null keeps the default lookup.
     */
    private File[] identities;
    private boolean userDirIsRoot;
    /**
     * Known-hosts file handed to VFS when non-null.
     */
    private File knownHosts;
    private String proxyHost;
    /**
     * A primitive int with default 0, and SftpTransfer treats 0 as "no proxy port". So a port must
     * be set explicitly whenever a proxy is used.
     */
    private int proxyPort;
    /**
     * Passed unchanged to the VFS strict host key checking option when non-null.
     */
    private String hostKeyChecking;

    public String getSourceResouceUrl() {
        return sourceResouceUrl;
    }

    @Override
    public void setSourceResouceUrl(String sourceResouceUrl) {
        this.sourceResouceUrl = sourceResouceUrl;
    }

    public String getTargetResourceUrl() {
        return targetResourceUrl;
    }

    @Override
    public void setTargetResourceUrl(String targetResourceUrl) {
        this.targetResourceUrl = targetResourceUrl;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public String getCompression() {
        return compression;
    }

    public void setCompression(String compression) {
        this.compression = compression;
    }

    public File[] getIdentities() {
        return identities;
    }

    public void setIdentities(File[] identities) {
        this.identities = identities;
    }

    public boolean isUserDirIsRoot() {
        return userDirIsRoot;
    }

    public void setUserDirIsRoot(boolean userDirIsRoot) {
        this.userDirIsRoot = userDirIsRoot;
    }

    public File getKnownHosts() {
        return knownHosts;
    }

    public void setKnownHosts(File knownHosts) {
        this.knownHosts = knownHosts;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getHostKeyChecking() {
        return hostKeyChecking;
    }

    public void setHostKeyChecking(String hostKeyChecking) {
        this.hostKeyChecking = hostKeyChecking;
    }

}
