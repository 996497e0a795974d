package com.pelvaro.cpbm.billing.export.stream;

import com.pelvaro.cpbm.billing.export.model.StreamConfigurationInstance;
import com.pelvaro.cpbm.billing.export.model.StreamResult;

/**
 * A source of billing export data, read batch by batch through a StreamConfigurationInstance.
 */
public interface Stream {

    /**
     * Reads the next batch; the instance carries state between calls and marks the last batch
     * through its complete flag.
     */
    public StreamResult getData(StreamConfigurationInstance streamConfigurationInstance);

    public String getStreamName();

    public void initialize(StreamConfigurationInstance streamConfigurationInstance);

    public void cleanup();

}
