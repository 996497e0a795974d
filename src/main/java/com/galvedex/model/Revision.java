/*
 * Maps one dated revision row, linked to a catalog (null for the reference price book) and to the
 * user who created it, with start and end timestamps. The Timeline enum names which revision a
 * request asks for: history, current or planned. Equality and hashing go by the database id, so a
 * saved revision loaded twice compares equal, while an unsaved one equals only itself.
 */
package com.galvedex.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A dated revision of a catalog (null catalog: the reference price book). The open future
 * revision has no start date yet.
 */
@Entity
@Table(name = "revisions")
public class Revision implements EntityBase {

    private static final long serialVersionUID = 1L;

    /** Which revision of a channel a request means. */
    public enum Timeline {
        /**
         * The constant names are lower case, so valueOf matches only these exact spellings.
         */
        history, current, planned
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "catalog_id")
    private Catalog catalog;

    @Column(name = "end_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date endDate;

    @Column(name = "start_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date startDate;

    @ManyToOne
    @JoinColumn(name = "created_by")
    private User createdBy;

    public Revision() {
    }

    /**
     * Takes startDate before endDate. Either may be null, as for the open future revision that has
     * no start date yet.
     */
    public Revision(Catalog catalog, Date startDate, Date endDate, User createdBy) {
        this.catalog = catalog;
        this.endDate = endDate;
        this.startDate = startDate;
        this.createdBy = createdBy;
    }

    public Long getId() {
        return id;
    }

    public Catalog getCatalog() {
        return catalog;
    }

    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * Equal by id: revisions of cached channel revisions are compared with freshly loaded ones.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // A revision with no id never equals another instance; only the identity check above can
        // match it.
        if (!(other instanceof Revision) || id == null) {
            return false;
        }
        // Compares ids only, not dates or catalog. Example: two objects loaded with id 7 are equal
        // even if one has a changed end date.
        return id.equals(((Revision) other).getId());
    }

    @Override
    public int hashCode() {
        // An unsaved revision hashes by identity, in line with equals. The hash changes once an id
        // is assigned, so a revision placed in a hash set or map before saving cannot be found
        // there afterwards.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
