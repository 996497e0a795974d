/*
 * Finds a service instance's user handles by their encrypted value, highest id first, leaving out
 * removed rows unless includeRemoved is set.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.UserHandle;
import com.galvedex.persistence.UserHandleDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.utils.CryptoUtils;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("userHandleDAO")
public class UserHandleDAOImpl extends GenericHibernateDAO<UserHandle> implements UserHandleDAO {

    @Override
    public List<UserHandle> findByInstanceAndHandle(String serviceInstanceUuid, String handle, boolean includeRemoved) {
        Map<String, Object> conditions = getConditionsTemplate();
        // Handles are stored encrypted; the same handle and seed always give the same ciphertext.
        conditions.put("cryptedHandle", CryptoUtils.encrypt(handle, CryptoUtils.keyGenerationSeed));
        // The instance is matched by its uuid string, not by entity.
        conditions.put("serviceInstanceUuid", serviceInstanceUuid);
        if (!includeRemoved) {
            conditions.put("removed_isnull", null);
        }
        SearchParams params = new SearchParams();
        // Sorting by id descending puts the highest id first, so a caller taking element 0 gets
        // that row when one handle matches several.
        params.setOrderBy("id", SearchParams.Order.DESC);
        return findByCriteria(params, conditions);
    }
}
