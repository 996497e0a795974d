/*
 * Data access for rate cards; it adds no methods to GenericDAO.
 */
package com.galvedex.persistence;

import com.galvedex.model.RateCard;

public interface RateCardDAO extends GenericDAO<RateCard> {
}
