/*
 * Maps one row that links an authority to a profile. The profile side loads lazily and is set by
 * Profile.addAuthority, while the authority loads with the row. Equality and hashing compare the
 * linked entities by their ids rather than by the row's own id, so a new, unsaved link equals a
 * stored one for the same saved authority and profile.
 */
package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Grants one authority to one profile. Two mappings are equal when they join the same authority
 * and profile; ProfileServiceImpl relies on this to add and remove only the differences.
 */
@Entity
@Table(name = "profile_authorities")
public class ProfileAuthority implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Holds the Authority despite the field's name. Its id drives equals and hashCode.
     */
    @ManyToOne
    @JoinColumn(name = "authority_id")
    private Authority authorityScope;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "profile_id")
    private Profile profile;

    public ProfileAuthority() {
    }

    public ProfileAuthority(Authority authority, Profile profile) {
        this.authorityScope = authority;
        this.profile = profile;
    }

    public Long getId() {
        return id;
    }

    public Authority getAuthorityScope() {
        return authorityScope;
    }

    public void setAuthorityScope(Authority authorityScope) {
        this.authorityScope = authorityScope;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProfileAuthority)) {
            return false;
        }
        ProfileAuthority other = (ProfileAuthority) obj;
        // Both links must match, and the row's own id plays no part.
        return same(authorityScope, other.authorityScope) && same(profile, other.profile);
    }

    @Override
    public int hashCode() {
        int hash = 17;
        // Uses only ids, as same() does: a null entity or one with a null id adds 0, so equal
        // links always hash alike. Example: with both ids null, the hash is 31*(31*17+0)+0 =
        // 16337.
        hash = 31 * hash + (authorityScope == null || authorityScope.getId() == null ? 0 : authorityScope.getId().hashCode());
        hash = 31 * hash + (profile == null || profile.getId() == null ? 0 : profile.getId().hashCode());
        return hash;
    }

    /**
     * Identical references match, including two nulls. Otherwise both must be present and the
     * first must have an id, so distinct entities with null ids never match.
     */
    private static boolean same(EntityBase a, EntityBase b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.getId() == null) {
            return false;
        }
        return a.getId().equals(b.getId());
    }
}
