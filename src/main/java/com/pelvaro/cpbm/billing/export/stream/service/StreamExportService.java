package com.pelvaro.cpbm.billing.export.stream.service;

import com.pelvaro.cpbm.billing.export.model.StreamConfigurationInstance;
import com.pelvaro.cpbm.billing.export.model.StreamResult;

/**
 * Hands out the configured export streams and writes and ships one export file per batch.
 */
public interface StreamExportService {

    public StreamConfigurationInstance getStreamConfiguration(String name);

    /**
     * Writes targetTransformObj through the stream's XSL to one file named by its pattern.
     */
    public void process(StreamResult targetTransformObj,
            StreamConfigurationInstance streamConfigurationInstance);

}
