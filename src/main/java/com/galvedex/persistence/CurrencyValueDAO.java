/*
 * Data access for currency values; it adds no methods to GenericDAO.
 */
package com.galvedex.persistence;

import com.galvedex.model.CurrencyValue;

public interface CurrencyValueDAO extends GenericDAO<CurrencyValue> {
}
