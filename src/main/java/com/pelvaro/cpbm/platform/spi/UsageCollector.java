package com.pelvaro.cpbm.platform.spi;

import com.pelvaro.cpbm.platform.model.UsageResultSet;

import java.util.Date;

/**
 * Connector side of usage collection: the usage after a marker, up to a time.
 */
public interface UsageCollector {

    /**
     * Null means nothing was collected; the result's last marker is where the next call resumes.
     */
    UsageResultSet collect(String marker, Date collectTime);
}
