/*
 * Data access for usage records, with only the operations GenericDAO provides.
 */
package com.pelvaro.cpbm.platform.persistence;

import com.pelvaro.cpbm.platform.model.UsageData;
import com.galvedex.persistence.GenericDAO;

public interface UsageDataDAO extends GenericDAO<UsageData> {
}
