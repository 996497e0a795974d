package com.galvedex.utils.transfer;

/**
 * Where one transfer copies from and to; each GenericTransfer takes its own kind.
 */
public interface TransferConfiguration {

    /**
     * The copy's source and target, each given as a URL.
     */
    public void setSourceResouceUrl(String sourceResouceUrl);

    public void setTargetResourceUrl(String targetResourceUrl);

}
