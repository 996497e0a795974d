/*
 * Mutable holder of FTP transfer settings: source and target URLs, a timeout and passive mode.
 */
package com.galvedex.utils.transfer.impl;

import com.galvedex.utils.transfer.TransferConfiguration;

public class FtpConfiguration implements TransferConfiguration {

    /**
     * Both URLs stay null until set, and FtpTransfer's init rejects a null one.
     */
    private String sourceResouceUrl = null;
    private String targetResourceUrl = null;
    private Integer timeout = null;

    /**
     * Defaults to true. FtpTransfer copies it into the VFS FTP options for the target.
     */
    private boolean passiveMode = true;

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

    public boolean isPassiveMode() {
        return passiveMode;
    }

    public void setPassiveMode(boolean passiveMode) {
        this.passiveMode = passiveMode;
    }

}
