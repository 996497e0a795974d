package com.galvedex.persistence;

import com.galvedex.model.Channel;
import com.galvedex.model.ChannelReferenceCatalogRevision;
import com.galvedex.model.ChannelRevision;
import com.galvedex.model.ProductBundle;
import com.galvedex.model.Revision;
import com.galvedex.portal.config.SearchParams;

import java.util.Date;
import java.util.List;

/**
 * Data access for channels, their revisions and their reference catalog links.
 */
public interface ChannelDAO extends GenericDAO<Channel> {

    /**
     * Looks up a live channel by its uuid.
     */
    Channel findByParam(String param);

    /**
     * Looks up a channel by its name.
     */
    Channel findByName(String name);

    Channel findByNameInDirectoryServer(String name);

    /**
     * Live channels whose catalog holds the bundle.
     */
    List<Channel> findByProductBundle(SearchParams params, ProductBundle bundle);

    /**
     * The bundles, products and their charges of the channel's revision in effect at the date; a
     * null channel means the reference price book.
     */
    ChannelRevision getChannelRevision(Channel channel, Date date);

    /**
     * Saves an entity of any mapped type.
     */
    Object saveGenericEntity(Object object);

    /**
     * The reference catalog link for the given revision, where the method below gives the latest.
     */
    ChannelReferenceCatalogRevision getChannelReferenceCatalogRevision(Channel channel, Revision revision);

    /**
     * The link of the channel's latest revision.
     */
    ChannelReferenceCatalogRevision getCurrentChannelReferenceCatalogRevision(Channel channel);
}
