package com.galvedex.persistence;

import com.galvedex.model.MediationRule;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceUsageType;

import java.util.List;

/**
 * Both lookups leave removed rules out; the overload narrows by usage type, service instance and
 * revision together.
 */
public interface MediationRuleDAO extends GenericDAO<MediationRule> {

    /**
     * The rules that are not removed.
     */
    List<MediationRule> findAllMediationRules();

    /**
     * The rules, not removed, of the usage type in the service instance and revision.
     */
    List<MediationRule> findAllMediationRules(ServiceUsageType serviceUsageType, ServiceInstance serviceInstance,
            Revision revision);
}
