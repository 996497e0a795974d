/*
 * Finds tenant handles within one service instance, either by handle or by tenant id. Handles are
 * matched in encrypted form, so a stored handle is found only if encrypting the same input yields
 * the same stored value.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.TenantHandle;
import com.galvedex.persistence.TenantHandleDAO;
import com.galvedex.utils.CryptoUtils;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

/**
 * DAO layer to manage TenantHandles
 */

@Repository("tenantHandleDAO")
public class TenantHandleDAOImpl extends GenericHibernateDAO<TenantHandle> implements TenantHandleDAO {
    
	private Logger logger = Logger.getLogger(TenantHandleDAOImpl.class);
	
	@Override
	public TenantHandle findByHandle(String handle, String serviceInstanceUUID) {
        logger.debug("#### in TenantHandleDAOImpl method findByHandle handle" + handle);
        Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("cryptedHandle",
				CryptoUtils.encrypt(handle, CryptoUtils.keyGenerationSeed));
		conditions.put("serviceInstanceUuid", serviceInstanceUUID);
		// This lookup skips soft-deleted rows, unlike findByTenantId.
		return findDistinctByCriteriaExcludingSoftDeleted(conditions);
	}

	@Override
	public TenantHandle findByTenantId(String tenantid, String serviceInstanceUUID) {
		logger.debug("#### in findByTenantId method findByTenantId tenantid" + tenantid);
		Map<String, Object> conditions = getConditionsTemplate();
		// The id is parsed with new Long, so a null or non-numeric tenantid throws
		// NumberFormatException before any query runs.
		conditions.put("tenant.id", new Long(tenantid));
        conditions.put("serviceInstanceUuid", serviceInstanceUUID);
		return findDistinctByCriteria(conditions);
	}
}
