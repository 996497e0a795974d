/*
 * Persistence contract for Invoice, adding nothing to the generic operations.
 */
package com.galvedex.persistence.billing;

import com.galvedex.model.Invoice;
import com.galvedex.persistence.GenericDAO;

public interface InvoiceDAO extends GenericDAO<Invoice> {
}
