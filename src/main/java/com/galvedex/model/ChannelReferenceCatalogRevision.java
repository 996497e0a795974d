/*
 * Maps a row of three foreign keys: the channel, one of its revisions, and the reference catalog
 * revision that revision rests on.
 */
package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Links a revision of a channel to the reference catalog revision it is based on.
 */
@Entity
@Table(name = "channel_reference_catalog_revisions")
public class ChannelReferenceCatalogRevision implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * All three references start null; nothing here requires them to be set together.
     */
    @ManyToOne
    @JoinColumn(name = "channel_id")
    private Channel channel;

    /**
     * Both revision fields point at the same Revision entity through separate columns, so swapping
     * them swaps which is the channel's and which the reference's.
     */
    @ManyToOne
    @JoinColumn(name = "channel_revision_id")
    private Revision channelRevision;

    @ManyToOne
    @JoinColumn(name = "reference_catalog_revision_id")
    private Revision referenceCatalogRevision;

    public Long getId() {
        return id;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public Revision getChannelRevision() {
        return channelRevision;
    }

    public void setChannelRevision(Revision channelRevision) {
        this.channelRevision = channelRevision;
    }

    public Revision getReferenceCatalogRevision() {
        return referenceCatalogRevision;
    }

    public void setReferenceCatalogRevision(Revision referenceCatalogRevision) {
        this.referenceCatalogRevision = referenceCatalogRevision;
    }
}
