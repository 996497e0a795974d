package com.pelvaro.cpbm.platform.bootstrap.service;

import com.galvedex.model.ApplicationResourceChangeLog;

/**
 * Keeps the record of which application resource version each bundle last loaded.
 */
public interface ApplicationResourceChangeLogService {

    /**
     * Null when the bundle has no record yet.
     */
    ApplicationResourceChangeLog getApplicationResourceChangeLogForBundle(String bundleSymbolicName);

    void saveApplicationResourceChangeLog(ApplicationResourceChangeLog applicationResourceChangeLog);

    /**
     * After this the bundle has no record, so the lookup for it returns null again.
     */
    void deleteApplicationResourceChangeLog(ApplicationResourceChangeLog applicationResourceChangeLog);
}
