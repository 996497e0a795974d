/*
 * Maps a named profile row that groups authority grants, with a security scope and a default flag.
 * The grants are ProfileAuthority rows owned by the profile: every persistence operation cascades
 * to them, a grant dropped from the list is deleted as an orphan, and they load eagerly through a
 * separate select. Grant changes must go through addAuthority and removeAuthority, because
 * getAuthorityList hands out only a copy.
 */
package com.galvedex.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A named set of authorities assigned to users, of one security scope. Profiles of the global
 * class are operations profiles.
 */
@Entity
@Table(name = "profiles")
public class Profile implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "scope")
    private SecurityContextScope.Scope scope;

    /**
     * Stored as a plain column; nothing here keeps a single profile marked as the default.
     */
    @Column(name = "default_profile")
    private boolean defaultProfile;

    /**
     * The foreign key belongs to ProfileAuthority (mappedBy profile), so each grant must point
     * back to this profile. orphanRemoval deletes a grant's row once the grant leaves this list.
     */
    @OneToMany(mappedBy = "profile", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    private List<ProfileAuthority> authorityList = new ArrayList<ProfileAuthority>();

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SecurityContextScope.Scope getScope() {
        return scope;
    }

    public void setScope(SecurityContextScope.Scope scope) {
        this.scope = scope;
    }

    public boolean isDefaultProfile() {
        return defaultProfile;
    }

    public void setDefaultProfile(boolean defaultProfile) {
        this.defaultProfile = defaultProfile;
    }

    /** True for profiles of the global (operations) scope class. */
    public boolean isOperationsProfile() {
        // Delegates the test to SecurityContextScope.isInScope, with GLOBAL_ADMIN as the scope
        // class to test against.
        return SecurityContextScope.isInScope(scope, SecurityContextScope.Scope.GLOBAL_ADMIN);
    }

    /** A copy, so that a caller may walk it while adding or removing the profile's authorities. */
    public List<ProfileAuthority> getAuthorityList() {
        return new ArrayList<ProfileAuthority>(authorityList);
    }

    public void addAuthority(ProfileAuthority authority) {
        // Sets the back-reference first because profile_id is written from the grant's side.
        // Without it, the cascaded insert would store the grant with no profile.
        authority.setProfile(this);
        authorityList.add(authority);
    }

    public void removeAuthority(ProfileAuthority authority) {
        // List.remove finds the grant through ProfileAuthority.equals, which matches authority and
        // profile ids. A fresh instance built for the same pair therefore removes the stored one,
        // and only the first match goes.
        authorityList.remove(authority);
    }
}
