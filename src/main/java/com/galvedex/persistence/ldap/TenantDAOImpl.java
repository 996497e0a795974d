/*
 * Mirrors tenants into LDAP when LDAP push is enabled, as entries beneath their source channel's
 * entry. create binds a new entry filled by mapToContext, update looks up the existing entry and
 * overwrites the same attributes, and delete removes matching entries beneath the tenant before
 * the tenant entry. A tenant without a source channel is placed under the channel name
 * "CloudPortal". In create, only the bind is wrapped in LDAPException, while delete wraps every
 * failure.
 */
package com.galvedex.persistence.ldap;

import com.galvedex.model.Tenant;
import com.galvedex.persistence.TenantLdapDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.exceptions.LDAPException;

import javax.naming.Name;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.ldap.core.support.AbstractContextMapper;

/**
 * DAO layer to manage Tenants in LDAP
 */
public class TenantDAOImpl extends GenericLdapDAOImpl implements TenantLdapDAO {

	@Autowired
	private Configuration config;

	@Override
	public void create(Tenant tenant) {
		if (!isLdapPushEnabled()) {
			return;
		}
		initLdapTemplate();
		Name dn = buildDn(tenant);
		// Building the adapter from the DN lets bind(context) take both the name and the
		// attributes from one object.
		DirContextAdapter context = new DirContextAdapter(dn);
		mapToContext(tenant, context);
		log.debug("Creating tenant in LDAP: " + dn);
		try {
			ldapTemplate.bind(context);
		} catch (Exception e) {
			log.error("Error creating tenant in LDAP", e);
			throw new LDAPException(e);
		}
	}

	/**
	 * Overwrites the entry's object classes and account identifier. Lookup and modify failures
	 * propagate without being wrapped or logged.
	 */
	@Override
	public void update(Tenant tenant) {
		if (!isLdapPushEnabled()) {
			return;
		}
		initLdapTemplate();
		Name dn = buildDn(tenant);
		// The entry must already exist; update never creates it.
		DirContextOperations context = ldapTemplate.lookupContext(dn);
		mapToContext(tenant, context);
		log.debug("Updating tenant in LDAP: " + dn);
		// The looked-up adapter records the changes made by mapToContext, and only those
		// modifications are sent.
		ldapTemplate.modifyAttributes(context);
	}

	@Override
	public void delete(Tenant tenant) {
		try {
			if (!isLdapPushEnabled()) {
				return;
			}
			initLdapTemplate();

			Name dn = buildDn(tenant);
			log.debug("Deleting tenant in LDAP: " + dn);
			// The account class-type value is put into the filter unsplit, although mapToContext
			// splits it on ';'.
			String searchString = "(objectclass="
					+ config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_account_class_type) + ")";
			// Delete the children as well
			ldapTemplate.search(buildDn(tenant), searchString, new AbstractContextMapper() {
				@Override
				public Object doMapFromContext(DirContextOperations ctx) {
					ldapTemplate.unbind(ctx.getDn());
					return ctx.getDn();
				}
			});
			// This is a plain unbind, unlike the recursive one for channels, so it removes the
			// tenant entry only when nothing is left beneath it; otherwise the failure is wrapped
			// in LDAPException.
			ldapTemplate.unbind(dn);
		} catch (Exception e) {
			log.error("Error deleting tenant in LDAP", e);
			throw new LDAPException(e);
		}
	}

	/**
	 * Uses the source channel's directory name, or "CloudPortal" when the tenant has none.
	 */
	private Name buildDn(Tenant tenant) {
		String channelName = "CloudPortal";
		if (tenant.getSourceChannel() != null) {
			channelName = tenant.getSourceChannel().getNameInDirectoryServer();
		}
		return buildDn(channelName, tenant.getAccountId());
	}

	/**
	 * Appends the channel RDN first and the account RDN second, so the account entry sits beneath
	 * the channel entry.
	 */
	private Name buildDn(String channelName, String accountId) {
		DistinguishedName dn = new DistinguishedName();
		dn.append(config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_channel_dn_identifier), channelName);
		dn.append(config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_account_dn_identifier), accountId);
		return dn;
	}

	private void mapToContext(Tenant tenant, DirContextOperations context) {
		// Replaces all objectclass values with the configured types split on ';'.
		context.setAttributeValues(
				"objectclass",
				config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_account_class_type).split(
						";"));
		// Stores the account id under the same identifier attribute used for the account RDN.
		context.setAttributeValue(config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_account_dn_identifier), tenant.getAccountId());
	}
}
