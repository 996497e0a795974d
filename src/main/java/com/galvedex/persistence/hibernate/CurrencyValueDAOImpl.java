/*
 * Registers the currencyValueDAO bean, giving CurrencyValue entities the inherited generic
 * Hibernate operations and nothing more.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.CurrencyValue;
import com.galvedex.persistence.CurrencyValueDAO;

import org.springframework.stereotype.Repository;

@Repository("currencyValueDAO")
public class CurrencyValueDAOImpl extends GenericHibernateDAO<CurrencyValue> implements CurrencyValueDAO {
}
