/*
 * Hibernate DAO that looks up a charge recurrence frequency by name. It sets the name as the only
 * condition and lets the inherited findDistinctByCriteria return the match.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.ChargeRecurrenceFrequency;
import com.galvedex.persistence.ChargeRecurrenceFrequencyDAO;

import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("chargeRecurrenceFrequencyDAO")
public class ChargeRecurrenceFrequencyDAOImpl extends GenericHibernateDAO<ChargeRecurrenceFrequency> implements
		ChargeRecurrenceFrequencyDAO {

	@Override
	public ChargeRecurrenceFrequency findByName(String name) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("name", name);
		return findDistinctByCriteria(conditions);
	}
}
