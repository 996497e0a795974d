/*
 * Spring repository bean "usageDataDAO" offering only the operations inherited from
 * GenericHibernateDAO for UsageData.
 */
package com.galvedex.persistence.hibernate;

import com.pelvaro.cpbm.platform.model.UsageData;
import com.pelvaro.cpbm.platform.persistence.UsageDataDAO;

import org.springframework.stereotype.Repository;

@Repository("usageDataDAO")
public class UsageDataDAOImpl extends GenericHibernateDAO<UsageData> implements UsageDataDAO {
}
