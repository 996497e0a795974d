/*
 * Contract for a transfer: configure with setConfig, then call transfer.
 */
package com.galvedex.utils.transfer;

import com.galvedex.utils.transfer.exception.TransferFailedException;

public interface GenericTransfer {

    public void setConfig(TransferConfiguration config);

    public void transfer() throws TransferFailedException;

}
