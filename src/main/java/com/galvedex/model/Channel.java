/*
 * Maps a sales channel with its random UUID, its catalog, its handles and its removal fields. The
 * catalog link is owned here through catalog_id, and handles cascade from the channel. Handles are
 * reached through a live view that sets each added handle's channel, and equality and hashing go
 * by the database id once one exists.
 */
package com.galvedex.model;

import java.util.AbstractSet;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A sales channel. Each channel owns one catalog holding its bundles, charges and currencies.
 */
@Entity
@Table(name = "channels")
@SoftDelete
public class Channel implements EntityBase, ServiceInstanceConfigurer {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A new random UUID for each constructed object; when Hibernate loads a row it writes the
     * stored value over it, since the mapping uses field access.
     */
    private String uuid = UUID.randomUUID().toString();

    private String name;

    private String code;

    @Column(length = 4000)
    private String description;

    @Column(name = "name_in_directory_server")
    private String nameInDirectoryServer;

    /**
     * Owning side of the one-to-one; Catalog.getChannel reads it back through this column.
     */
    @OneToOne
    @JoinColumn(name = "catalog_id")
    private Catalog catalog;

    /**
     * Null until the getter first runs or after setChannelHandles(null); the getter creates an
     * empty set then.
     */
    @OneToMany(mappedBy = "channel", cascade = CascadeType.ALL)
    private Set<ChannelHandle> channelHandles;

    @Temporal(TemporalType.TIMESTAMP)
    private Date removed;

    @ManyToOne
    @JoinColumn(name = "removed_by")
    private User removedBy;

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNameInDirectoryServer() {
        return nameInDirectoryServer;
    }

    public void setNameInDirectoryServer(String nameInDirectoryServer) {
        this.nameInDirectoryServer = nameInDirectoryServer;
    }

    public Catalog getCatalog() {
        return catalog;
    }

    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
    }

    /** The handles; one added to this set is joined to this channel. */
    public Set<ChannelHandle> getChannelHandles() {
        if (channelHandles == null) {
            channelHandles = new HashSet<ChannelHandle>();
        }
        // Each call wraps the current set in a new view; iteration, size and removal through the
        // iterator go straight to the underlying set.
        return new AbstractSet<ChannelHandle>() {
            @Override
            public Iterator<ChannelHandle> iterator() {
                return channelHandles.iterator();
            }

            @Override
            public int size() {
                return channelHandles.size();
            }

            @Override
            public boolean add(ChannelHandle handle) {
                // Setting the channel first makes the handle's channel_id point here, which the
                // mappedBy relation needs for the row to be saved under this channel.
                handle.setChannel(Channel.this);
                return channelHandles.add(handle);
            }
        };
    }

    public void setChannelHandles(Set<ChannelHandle> channelHandles) {
        // Replaces the set as given; views handed out earlier read the field on each call, so they
        // see the new set.
        this.channelHandles = channelHandles;
    }

    public Date getRemoved() {
        return removed;
    }

    public void setRemoved(Date removed) {
        this.removed = removed;
    }

    public User getRemovedBy() {
        return removedBy;
    }

    public void setRemovedBy(User removedBy) {
        this.removedBy = removedBy;
    }

    /**
     * Channels are equal when they have the same id; callers compare channels loaded in different
     * sessions (supported channel lists, cached revisions).
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Without an id only the same instance is equal, so two unsaved channels never match.
        if (!(other instanceof Channel) || id == null) {
            return false;
        }
        return id.equals(((Channel) other).getId());
    }

    @Override
    public int hashCode() {
        // Before an id exists the hash is per instance; after saving it becomes the id's hash,
        // e.g. id 7 gives 7.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
