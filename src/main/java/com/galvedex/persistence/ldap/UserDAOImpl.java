/*
 * Pushes portal user accounts into an LDAP directory: create binds a new entry, update reads the
 * existing entry and writes the changed attributes, changePassword replaces only the password
 * attribute, and delete unbinds the entry. Each operation first returns without doing anything
 * when isLdapPushEnabled() is false, then calls initLdapTemplate() and builds a distinguished name
 * from the tenant's source channel, the account id and the username. Every attribute name, DN
 * identifier and flag comes from Configuration. mapToContext copies user fields onto the directory
 * context, and getLdapFinalPassword turns a plain password into the form the directory stores.
 * Failures in the directory calls are logged and rethrown as LDAPException.
 */
package com.galvedex.persistence.ldap;

import com.galvedex.model.User;
import com.galvedex.persistence.UserLdapDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.Configuration.Names;
import com.galvedex.service.exceptions.LDAPException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.Name;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;

/**
 * Relies on the ldapTemplate and log fields inherited from GenericLdapDAOImpl.
 */
public class UserDAOImpl extends GenericLdapDAOImpl implements UserLdapDAO {
    
    /**
     * Injected by Spring; every attribute name, DN identifier and directory flag used below is
     * looked up here on each call.
     */
    @Autowired
    private Configuration       config;
    
    /**
     * Selects which attributes mapToContext writes: CREATE adds object classes, username and
     * additional attributes, while UPDATE may add the password and enablement attributes.
     */
    public enum                 Operations {
                                    CREATE, UPDATE
                                }
    
    @Override
    public void setLdapTemplate(LdapTemplate ldapTemplate) {
        // Sets the inherited template field; initLdapTemplate() is still called at the start of
        // every operation.
        this.ldapTemplate = ldapTemplate;
    }
    
    
    @Override
    public void create(User user) {
        try {
            if (!isLdapPushEnabled()) {
                return;
            }
            initLdapTemplate();
            Name dn = buildDn(user);
            log.debug("Creating user in LDAP: " + dn);
            DirContextAdapter context = new DirContextAdapter(dn);
            // CREATE mode never writes a password, because mapToContext writes the password only
            // for UPDATE.
            mapToContext(user, context, Operations.CREATE);
            ldapTemplate.bind(context);
        } catch (Exception e) {
            log.error("error creating user in LDAP", e);
            throw new LDAPException(e);
        }
    }
    
    @Override
    public void update(User user) {
        // Passes the password held on the user, so it is written only if that value is non-blank
        // and the user's email is not verified.
        update(user, user.getLdapPassword());
    }
    
    @Override
    public void changePassword(User user, String ldapPassword) {
        // The user with id 1 is never changed in the directory, and this check runs before the
        // push flag is read.
        if (user.getId() == 1) {
            return;
        }
        if (!isLdapPushEnabled()) {
            return;
        }
        initLdapTemplate();
        Name dn = buildDn(user);
        log.debug("Changing password of user in LDAP: " + dn);
        
        try {
			// Replaces all values of the configured password attribute with one value: a byte
			// array for Active Directory, otherwise a string.
			ModificationItem item = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(config.getValue(Names.com_pelvaro_cpbm_directory_server_user_ldap_password), getLdapFinalPassword(user, ldapPassword)));
			ldapTemplate.modifyAttributes(dn, new ModificationItem[] {item});
        } catch (Exception e) {
            log.error("error changing the password in LDAP", e);
            throw new LDAPException(e);
        }
    }

    @Override
    public void update(User user, String ldapPassword) {
        if (user.getId() == 1) {
            return;
        }
        if (!isLdapPushEnabled()) {
            return;
        }
        try {
            initLdapTemplate();
            Name dn = buildDn(user);
            log.debug("Updating user in LDAP: " + dn);
            // Reads the current entry first so that modifyAttributes(context) sends only the
            // attributes that mapToContext changed on it.
            DirContextOperations context = ldapTemplate.lookupContext(dn);
            mapToContext(user, ldapPassword, context, Operations.UPDATE);
            ldapTemplate.modifyAttributes(context);
        } catch (Exception e) {
            log.error("error updating the user in LDAP", e);
            throw new LDAPException(e);
        }
    }

    @Override
    public void delete(User user) {
        try {
            if (!isLdapPushEnabled()) {
                return;
            }
            initLdapTemplate();
            // Uses the deletion DN, which strips the id marker from the username; unlike update,
            // there is no id 1 guard here.
            Name dn = buildDnForDeletion(user);
            log.debug("Deleting user in LDAP: " + dn);
            ldapTemplate.unbind(dn);
        } catch (Exception e) {
            log.error("error deleting the user in LDAP", e);
            throw new LDAPException(e);
        }
    }
    
    /**
     * With a source channel the DN gets channel, account and user parts; without one it has only
     * the user part.
     */
    private Name buildDn(User user) {
        String channelName = "CloudPortal";
        if (user.getTenant().getSourceChannel() != null) {
            channelName = user.getTenant().getSourceChannel().getNameInDirectoryServer();
            return buildDn(channelName, user.getUsername(), user.getTenant().getAccountId());
        } else {
            return buildDn(null,user.getUsername(), null);
        }
    }

    private Name buildDnForDeletion(User user) {
        String channelName = "CloudPortal";
        // Strip the "_<id>_" marker from the username to get the name stored in LDAP
        String deletedUsername =  StringUtils.remove(user.getUsername(), "_"+user.getId()+"_");
        if (user.getTenant().getSourceChannel() != null) {
            channelName = user.getTenant().getSourceChannel().getNameInDirectoryServer();
            return buildDn(channelName, deletedUsername, user.getTenant().getAccountId());
        } else {
            return buildDn(null, deletedUsername, null);
        }
    }    
    
    /**
     * DistinguishedName.append adds each part to the left. Channel "East", account "A42" and user
     * "jdoe" give user=jdoe, account=A42, channel=East, each under its configured identifier.
     */
    private Name buildDn(String channelName, String username, String accountId) {
        DistinguishedName dn = new DistinguishedName();
        // A null channel also drops the account part, even when an account id is given.
        if (channelName != null) {
            dn.append(config.getValue(Names.com_pelvaro_cpbm_directory_server_channel_dn_identifier), channelName);
            dn.append(config.getValue(Names.com_pelvaro_cpbm_directory_server_account_dn_identifier), accountId);
        }
        dn.append(config.getValue(Names.com_pelvaro_cpbm_directory_server_user_dn_identifier), username);
        return dn;
    }
    
    protected void mapToContext(User user, DirContextOperations context, Operations operation) {
        // Uses the password stored on the user.
        mapToContext(user, user.getLdapPassword(), context, operation);
    }
        
    /**
     * Returns one of three forms. If the Active Directory flag is set, it returns quoted UTF-16LE
     * bytes, even when user is null. Otherwise, with a user, it returns a salted SHA string. With
     * no user, it returns the password unchanged.
     */
    protected Object getLdapFinalPassword(User user, String ldapPassword) {
		if (config.getBooleanValue(Names.com_pelvaro_cpbm_directory_server_is_active_directory)) {
			// Active Directory expects the quoted password encoded as UTF-16LE.
			String newQuotedPassword = "\"" + ldapPassword + "\"";
			byte[] newUnicodePassword = null;
			try {
				// Password "ab" becomes the four characters "ab" in quotes, which encode to 8
				// bytes.
				newUnicodePassword = newQuotedPassword.getBytes("UTF-16LE");
				return newUnicodePassword;
			} catch (UnsupportedEncodingException e) {
				// UTF-16LE is a charset every Java platform must support.
				throw new LDAPException(e.getMessage());
			}
		} else if (user != null) {
			ShaPasswordEncoder encoder = new ShaPasswordEncoder();
			// The hash comes back Base64-encoded, so the next step decodes it to raw digest bytes,
			// appends the salt bytes and encodes the result again. With password "pw" and salt
			// "s1", the digest of "pws1" is followed by the two bytes of "s1" after the {SSHA}
			// prefix.
			encoder.setEncodeHashAsBase64(true);
			return "{SSHA}" + new String(Base64.encodeBase64(ArrayUtils
					.addAll(
							Base64
									.decodeBase64(encoder.encodePassword(
											ldapPassword + user.getSalt(),
											null)), user.getSalt().getBytes())));
		} else
			return ldapPassword;
	}
    
    /**
     * Email, first name and last name are written in both modes; phone is written only when it is
     * non-empty, so an empty phone leaves the existing directory value in place.
     */
    protected void mapToContext(User user, String ldapPassword, DirContextOperations context, Operations operation) {
        if (operation.equals(Operations.CREATE)) {
            // The configured class list is split on semicolons, so "top;person" gives two
            // objectclass values.
            context.setAttributeValues("objectclass", config.getValue(Names.com_pelvaro_cpbm_directory_server_user_class_type).split(";"));
            context.setAttributeValue(config.getValue(Names.com_pelvaro_cpbm_directory_server_user_username_mapping), user.getUsername());
            // Check if user has additional attributes to be mapped to ldap entry. If yes, add them to DirContextAdapter before doing create.
            Map<String, String> additionalAttributes = createStringMap(config.getValue(Names.com_pelvaro_cpbm_directory_server_user_additional_attributes));

            if (additionalAttributes.size() > 0) {
                for (String key : additionalAttributes.keySet()) {
                    context.setAttributeValue(key, additionalAttributes.get(key));
                }
            }
        }
        // Enablement attributes are set only together with a new password. This happens in UPDATE
        // mode when the password is non-blank and the email is unverified.
        if (operation.equals(Operations.UPDATE) && !StringUtils.isBlank(ldapPassword) && !user.isEmailVerified()) {
        	Object finalPassword = getLdapFinalPassword(user, ldapPassword);
            context.setAttributeValue(config.getValue(Names.com_pelvaro_cpbm_directory_server_user_ldap_password), finalPassword);
            Map<String, String> enableAttributes = createStringMap(config.getValue(Names.com_pelvaro_cpbm_directory_server_user_enablement_attributes));
            if (enableAttributes.size() > 0) {
                for (String key : enableAttributes.keySet()) {
                    context.setAttributeValue(key, enableAttributes.get(key));
                }
            }
        }
        
        context.setAttributeValue(config.getValue(Names.com_pelvaro_cpbm_directory_server_user_email_mapping), user.getEmail());
        context.setAttributeValue(config.getValue(Names.com_pelvaro_cpbm_directory_server_user_first_name_mapping), user.getFirstName());
        context.setAttributeValue(config.getValue(Names.com_pelvaro_cpbm_directory_server_user_last_name_mapping), user.getLastName());

        if ((user.getPhone() != null) && (user.getPhone().length() > 0)) {
            context.setAttributeValue(config.getValue(Names.com_pelvaro_cpbm_directory_server_user_phone_number_mapping), user.getPhone());
        }

    }
    
    /**
     * Parses "k1=v1,k2=v2" into a map. A blank input gives an empty map, and a later duplicate key
     * replaces the earlier value.
     */
    private Map<String, String> createStringMap(String attributeList) {
    	Map<String, String> stringMap = new HashMap<String, String>();
    	
    	if(StringUtils.isBlank(attributeList))
    		return stringMap;
    	
    	StringTokenizer mainStringTokenizer=new StringTokenizer(attributeList,",");
    	while(mainStringTokenizer.hasMoreTokens()){
    	StringTokenizer innerStringTokenizer=new StringTokenizer(mainStringTokenizer.nextToken(),"=");
    		// Entries that do not split into exactly two parts are skipped, such as "a=b=c",
    		// "flag" or "=x", because StringTokenizer drops empty tokens.
    		if(innerStringTokenizer.countTokens()!= 2)
    			continue;
    	
    		stringMap.put(innerStringTokenizer.nextToken(), innerStringTokenizer.nextToken());
    	}
    	
    	return stringMap;
    }

}
