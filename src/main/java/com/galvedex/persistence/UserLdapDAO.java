package com.galvedex.persistence;

import com.galvedex.model.User;

import org.springframework.ldap.core.LdapTemplate;

/**
 * DAO interface definition for the directory server entry of a {@link User}, kept under the entry
 * of its tenant.
 */
public interface UserLdapDAO {
    /**
     * Replaces the template otherwise built from the directory server settings.
     */
    void setLdapTemplate(LdapTemplate ldapTemplate);
    /**
     * The entry goes under the tenant's entry, and a directory server adds an entry only when its
     * parent exists. update(User) sends the clear password held in memory only, so it has to run
     * while that password is still set on the user.
     */
    void create(User user);
    /**
     * Passes the clear password last set on the user, kept in memory only, to
     * {@link #update(User, String)}.
     */
    void update(User user);
    /**
     * Writes the user's names, email and phone, and the password too while the user's email is not
     * verified. The root user (id 1) is never written.
     */
    void update(User user, String ldapPassword);
    /**
     * The root user (id 1) is left alone.
     */
    void changePassword(User user, String ldapPassword);
    /**
     * Also takes a user already renamed on removal ("_id_username"): the entry of the original name
     * is removed.
     */
    void delete(User user);
}
