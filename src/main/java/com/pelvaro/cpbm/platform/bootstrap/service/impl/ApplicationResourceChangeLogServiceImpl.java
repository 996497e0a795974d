/*
 * Spring service that stores and finds change log rows by delegating each call to the injected
 * DAO. Every method is transactional: the lookup read-only, the save and the delete writable.
 */
package com.pelvaro.cpbm.platform.bootstrap.service.impl;

import com.galvedex.model.ApplicationResourceChangeLog;
import com.galvedex.persistence.ApplicationResourceChangeLogDAO;
import com.pelvaro.cpbm.platform.bootstrap.service.ApplicationResourceChangeLogService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps one change log row per bundle symbolic name.
 */
@Service("applicationResourceChangeLogService")
public class ApplicationResourceChangeLogServiceImpl implements ApplicationResourceChangeLogService {

    @Autowired
    private ApplicationResourceChangeLogDAO applicationResourceChangeLogDAO;

    /**
     * Read-only because it only queries; the save and delete below are the only writes.
     */
    @Override
    @Transactional(readOnly = true)
    public ApplicationResourceChangeLog getApplicationResourceChangeLogForBundle(String bundleSymbolicName) {
        // The key names the entity property to match on. With a single entry, the bundle symbolic
        // name is the only criterion, and the DAO is expected to return at most one distinct row
        // for it.
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("bundleSymbolicName", bundleSymbolicName);
        return applicationResourceChangeLogDAO.findDistinctByCriteria(conditions);
    }

    @Override
    @Transactional
    public void saveApplicationResourceChangeLog(ApplicationResourceChangeLog applicationResourceChangeLog) {
        // Whether this inserts or updates is left to the DAO; no check for an existing row of the
        // same bundle is made here.
        applicationResourceChangeLogDAO.save(applicationResourceChangeLog);
    }

    @Override
    @Transactional
    public void deleteApplicationResourceChangeLog(ApplicationResourceChangeLog applicationResourceChangeLog) {
        applicationResourceChangeLogDAO.delete(applicationResourceChangeLog);
    }
}
