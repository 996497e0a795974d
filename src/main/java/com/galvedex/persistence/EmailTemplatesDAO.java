/*
 * Data access for email templates; it adds no methods to GenericDAO.
 */
package com.galvedex.persistence;

import com.galvedex.model.EmailTemplates;

public interface EmailTemplatesDAO extends GenericDAO<EmailTemplates> {
}
