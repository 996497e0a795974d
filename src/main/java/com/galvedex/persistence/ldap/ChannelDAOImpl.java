/*
 * Mirrors channels into an LDAP directory when LDAP push is enabled; with push disabled, each
 * operation returns without doing anything. create binds an entry whose DN and attributes come
 * from configured identifier and object-class values plus the channel's directory name. delete
 * removes the channel and its subtree, and update does nothing. create and delete call
 * initLdapTemplate before using the template, and they log and wrap any failure in LDAPException.
 */
package com.galvedex.persistence.ldap;

import com.galvedex.model.Channel;
import com.galvedex.persistence.ChannelLdapDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.exceptions.LDAPException;

import javax.naming.Name;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.ldap.core.support.AbstractContextMapper;

/**
 * DAO layer to manage Channels in LDAP
 */
public class ChannelDAOImpl extends GenericLdapDAOImpl implements ChannelLdapDAO {

	@Autowired
	private Configuration config;

	@Override
	public void create(Channel channel) {
		try {
			log.debug("In create channel in LDAP");
			// The push check sits inside the try, so a failure while reading the setting is also
			// wrapped in LDAPException.
			if (!isLdapPushEnabled()) {
				return;
			}
			initLdapTemplate();
			Name dn = buildDn(channel);
			log.debug("Creating channel in LDAP: " + dn);
			// No object is bound; the attributes alone describe the entry.
			ldapTemplate.bind(dn, null, buildAttributes(channel));
		} catch (Exception e) {
			log.error("error creating channel in LDAP", e);
			throw new LDAPException(e);
		}
	}

	/**
	 * Empty, so changes to an existing channel are not pushed to LDAP.
	 */
	@Override
	public void update(Channel channel) {
	}

	/**
	 * Removes every entry under the channel whose object class matches the configured value, then
	 * the channel entry itself together with any remaining entries beneath it, such as tenants.
	 * Children must go first, since a non-leaf entry cannot be unbound.
	 */
	@Override
	public void delete(Channel channel) {
		try {
			if (!isLdapPushEnabled()) {
				return;
			}
			initLdapTemplate();

			Name dn = buildDn(channel);
			log.debug("Deleting channel in LDAP: " + dn);
			// The whole configured class-type value goes into the filter as one string, without
			// the ';' splitting that buildAttributes applies.
			String searchString = "(objectclass="
					+ config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_channel_class_type) + ")";
			// Delete the children as well
			ldapTemplate.search(buildDn(channel), searchString, new AbstractContextMapper() {
				@Override
				public Object doMapFromContext(DirContextOperations ctx) {
					// Each matched entry is unbound as the search yields it; the returned DN is
					// collected but not used.
					ldapTemplate.unbind(ctx.getDn());
					return ctx.getDn();
				}
			});
			ldapTemplate.unbind(dn, true);
		} catch (Exception e) {
			log.error("error deleting channel in LDAP", e);
			throw new LDAPException(e);
		}
	}

	/**
	 * Builds a single RDN from the configured identifier attribute and the channel's directory
	 * name; identifier A and name N give A=N.
	 */
	private Name buildDn(Channel channel) {
		DistinguishedName dn = new DistinguishedName();
		dn.append(
				config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_channel_dn_identifier), channel.getNameInDirectoryServer());
		return dn;
	}

	private Attributes buildAttributes(Channel channel) {
		Attributes attrs = new BasicAttributes();
		BasicAttribute ocattr = new BasicAttribute("objectclass");
		// The configured class types are split on ';' into separate objectclass values, so "p;q"
		// gives the values p and q.
		String[] classType = config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_channel_class_type).split(";");
		for (String ct : classType) {
			ocattr.add(ct);
		}
		attrs.put(ocattr);
		// The naming attribute is stored on the entry as well, with the same value as its RDN.
		attrs.put(config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_channel_dn_identifier),
				channel.getNameInDirectoryServer());
		return attrs;
	}
}
