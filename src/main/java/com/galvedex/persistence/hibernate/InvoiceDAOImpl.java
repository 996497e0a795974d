/*
 * Registers the invoiceDAO bean, giving Invoice entities only the inherited generic Hibernate
 * operations.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Invoice;
import com.galvedex.persistence.billing.InvoiceDAO;

import org.springframework.stereotype.Repository;

@Repository("invoiceDAO")
public class InvoiceDAOImpl extends GenericHibernateDAO<Invoice> implements InvoiceDAO {
}
