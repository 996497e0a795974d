/*
 * Lists MediationRule rows through the inherited helper that leaves out soft-deleted rows. It
 * returns either all of them or only those matching a given service usage type, service instance
 * and revision.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.MediationRule;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceUsageType;
import com.galvedex.persistence.MediationRuleDAO;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("mediationRuleDAO")
public class MediationRuleDAOImpl extends GenericHibernateDAO<MediationRule> implements MediationRuleDAO {

    @Override
    public List<MediationRule> findAllMediationRules() {
        return findByCriteriaExcludingSoftDeleted(null, getConditionsTemplate());
    }

    @Override
    public List<MediationRule> findAllMediationRules(ServiceUsageType serviceUsageType,
            ServiceInstance serviceInstance, Revision revision) {
        Map<String, Object> conditions = getConditionsTemplate();
        // All three conditions are put in even when null; how a null value is matched is left to
        // the inherited criteria builder.
        conditions.put("serviceUsageType", serviceUsageType);
        conditions.put("serviceInstance", serviceInstance);
        conditions.put("revision", revision);
        return findByCriteriaExcludingSoftDeleted(null, conditions);
    }
}
