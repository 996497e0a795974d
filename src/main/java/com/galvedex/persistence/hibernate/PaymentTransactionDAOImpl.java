/*
 * Registers the paymentTransactionDAO bean, giving PaymentTransaction entities the inherited
 * generic Hibernate operations and nothing more.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.billing.PaymentTransaction;
import com.galvedex.persistence.billing.PaymentTransactionDAO;

import org.springframework.stereotype.Repository;

@Repository("paymentTransactionDAO")
public class PaymentTransactionDAOImpl extends GenericHibernateDAO<PaymentTransaction> implements PaymentTransactionDAO {
}
