package com.galvedex.persistence;

import com.galvedex.model.ApplicationResourceChangeLog;

/**
 * The application resource versions the bundles last loaded.
 */
public interface ApplicationResourceChangeLogDAO extends GenericDAO<ApplicationResourceChangeLog> {

}
