package com.galvedex.internal.service.impl;

import com.galvedex.internal.service.DirectoryService;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.Configuration.Names;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.NamingException;
import org.springframework.ldap.core.AttributesMapper;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.stereotype.Service;

/**
 * Reads users from the directory server named by the com.pelvaro.cpbm.directory.server.*
 * settings, read afresh on every call. A user's entry is the one under the base DN whose username
 * mapping attribute (e.g. uid) equals the username.
 */
@Service("directoryService")
public class DirectoryServiceImpl implements DirectoryService {

    private static final Logger logger = Logger.getLogger(DirectoryServiceImpl.class);

    /** The user details keys and the settings naming the directory attribute of each. */
    private static final Map<String, Names> USER_ATTRIBUTES = new LinkedHashMap<String, Names>();

    static {
        USER_ATTRIBUTES.put("username", Names.com_pelvaro_cpbm_directory_server_user_username_mapping);
        USER_ATTRIBUTES.put("email", Names.com_pelvaro_cpbm_directory_server_user_email_mapping);
        USER_ATTRIBUTES.put("firstName", Names.com_pelvaro_cpbm_directory_server_user_first_name_mapping);
        USER_ATTRIBUTES.put("lastName", Names.com_pelvaro_cpbm_directory_server_user_last_name_mapping);
        USER_ATTRIBUTES.put("phone", Names.com_pelvaro_cpbm_directory_server_user_phone_number_mapping);
    }

    @Autowired
    private Configuration config;

    /**
     * Finds the user's entry as the manager DN, then binds as that entry with the password. False
     * when no entry matches, the bind fails, the directory cannot be reached, or the password is
     * empty (an empty password would be an unauthenticated bind, which servers accept).
     */
    @Override
    public boolean authenticateUser(String userName, String password) {
        // StringUtils.isEmpty is also true for null.
        if (StringUtils.isEmpty(password)) {
            return false;
        }
        try {
            // Base "" is relative to the configured base DN. The search runs as the manager DN,
            // then the bind runs as the found entry.
            return createLdapTemplate(true).authenticate("", userFilter(userName), password);
        } catch (NamingException e) {
            // This is the unchecked Spring LDAP exception. Only the username is logged, never the
            // password.
            logger.error("Could not authenticate " + userName + " against the directory server", e);
            return false;
        }
    }

    /**
     * The entry's username, email, firstName, lastName and phone (each only when the entry has
     * the mapped attribute; the first value of a multi-valued one). The search binds as the
     * configured manager DN when useConfigSearchHandle is set, else anonymously. The "error" entry
     * is "invalid.connection" when the directory cannot be searched and "user.not.found" when no
     * entry matches; of several matching entries the first is taken.
     */
    @Override
    public Map<String, String> getUserDetails(String username, boolean useConfigSearchHandle) {
        Map<String, String> userDetails = new HashMap<String, String>();
        List<Map<String, String>> entries;
        try {
            // Base "" searches the subtree under the configured base DN. The mapper turns each
            // matching entry into its own map.
            entries = createLdapTemplate(useConfigSearchHandle).search("", userFilter(username),
                    new AttributesMapper<Map<String, String>>() {
                        @Override
                        public Map<String, String> mapFromAttributes(Attributes attributes)
                                throws javax.naming.NamingException {
                            Map<String, String> details = new HashMap<String, String>();
                            for (Map.Entry<String, Names> mapping : USER_ATTRIBUTES.entrySet()) {
                                // The attribute name comes from the configuration for each entry.
                                // A missing setting or attribute simply leaves that key out.
                                Attribute attribute = attributes.get(config.getValue(mapping.getValue()));
                                if (attribute != null && attribute.get() != null) {
                                    details.put(mapping.getKey(), attribute.get().toString());
                                }
                            }
                            return details;
                        }
                    });
        } catch (NamingException e) {
            logger.error("Could not search the directory server for " + username, e);
            userDetails.put("error", "invalid.connection");
            return userDetails;
        }
        if (entries.isEmpty()) {
            userDetails.put("error", "user.not.found");
            return userDetails;
        }
        // Further matching entries are ignored.
        userDetails.putAll(entries.get(0));
        return userDetails;
    }

    private String userFilter(String username) {
        // EqualsFilter escapes the value, so characters such as * or ( in a username match
        // literally. For example, "a*" becomes "(uid=a\2a)" when the mapping is uid.
        return new EqualsFilter(config.getValue(Names.com_pelvaro_cpbm_directory_server_user_username_mapping),
                username).encode();
    }

    /**
     * Active Directory answers searches from a domain root with referrals, which are skipped.
     */
    private LdapTemplate createLdapTemplate(boolean asManager) {
        // A new context source is built on each call, so changed settings take effect at once.
        LdapContextSource contextSource = new LdapContextSource();
        contextSource.setUrl(config.getValue(Names.com_pelvaro_cpbm_directory_server_url));
        contextSource.setBase(config.getValue(Names.com_pelvaro_cpbm_directory_server_base_dn));
        if (asManager) {
            contextSource.setUserDn(config.getValue(Names.com_pelvaro_cpbm_directory_server_manager_dn));
            contextSource.setPassword(config.getValue(Names.com_pelvaro_cpbm_directory_server_manager_password));
        } else {
            contextSource.setAnonymousReadOnly(true);
        }
        // Required because this context source is not a Spring-managed bean. Without it, the
        // source is never initialised.
        contextSource.afterPropertiesSet();
        LdapTemplate ldapTemplate = new LdapTemplate(contextSource);
        // Partial results are ignored only when the Active Directory setting is true.
        ldapTemplate.setIgnorePartialResultException(
                config.getBooleanValue(Names.com_pelvaro_cpbm_directory_server_is_active_directory));
        return ldapTemplate;
    }
}
