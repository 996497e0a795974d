/*
 * Registers the rateCardDAO bean, giving RateCard entities only the inherited generic Hibernate
 * operations.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.RateCard;
import com.galvedex.persistence.RateCardDAO;

import org.springframework.stereotype.Repository;

@Repository("rateCardDAO")
public class RateCardDAOImpl extends GenericHibernateDAO<RateCard> implements RateCardDAO {
}
