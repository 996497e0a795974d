package com.galvedex.persistence.ldap;

import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.Configuration.Names;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;

/**
 * Base class of the DAOs that push portal entities to the directory server.
 */
public abstract class GenericLdapDAOImpl {

	protected final Logger log = Logger.getLogger("com.galvedex.persistence");

	protected LdapTemplate ldapTemplate;

	@Autowired
	private Configuration configuration;

	/**
	 * The template last built here and the four settings it was built from; a template of any
	 * other origin is never rebuilt.
	 */
	private LdapTemplate builtTemplate;

	private List<String> builtFrom;

	public void setLdapTemplate(LdapTemplate ldapTemplate) {
		this.ldapTemplate = ldapTemplate;
	}

	/**
	 * Push is on only while the portal uses a directory service and the directory mode is "push":
	 * in "pull" mode the portal reads the directory and writes nothing to it, and without a
	 * directory service there is none to write to.
	 */
	protected boolean isLdapPushEnabled() {
		return configuration.getBooleanValue(Names.com_pelvaro_cpbm_portal_directory_service_enabled)
				&& "push".equals(configuration.getValue(Names.com_pelvaro_cpbm_directory_mode));
	}

	/**
	 * Builds the template from the directory server settings, and builds it again when they have
	 * changed since, so a changed setting needs no restart. A template given through
	 * setLdapTemplate is kept.
	 */
	protected synchronized void initLdapTemplate() {
		// A template set from outside is not the built one, so it is kept as it is.
		if (ldapTemplate != null && ldapTemplate != builtTemplate) {
			return;
		}
		List<String> settings = Arrays.asList(configuration.getValue(Names.com_pelvaro_cpbm_directory_server_url),
				configuration.getValue(Names.com_pelvaro_cpbm_directory_server_base_dn),
				configuration.getValue(Names.com_pelvaro_cpbm_directory_server_manager_dn),
				configuration.getValue(Names.com_pelvaro_cpbm_directory_server_manager_password));
		// List.equals compares the four values in order and treats two nulls as equal; before the
		// first build builtFrom is null and never matches.
		if (ldapTemplate != null && settings.equals(builtFrom)) {
			return;
		}
		LdapContextSource contextSource = new LdapContextSource();
		contextSource.setUrl(settings.get(0));
		contextSource.setBase(settings.get(1));
		contextSource.setUserDn(settings.get(2));
		contextSource.setPassword(settings.get(3));
		// Built here rather than as a bean, the source gets no container callback, so
		// afterPropertiesSet is called by hand.
		contextSource.afterPropertiesSet();
		log.debug("Connecting to the directory server " + settings.get(0) + " as " + settings.get(2));
		builtTemplate = new LdapTemplate(contextSource);
		builtFrom = settings;
		ldapTemplate = builtTemplate;
	}
}
