package com.galvedex.service;

import com.galvedex.model.Channel;
import com.galvedex.model.ChannelReferenceCatalogRevision;
import com.galvedex.model.ChannelRevision;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.Revision;

import java.util.Date;
import java.util.List;

/**
 * Channels, their catalogs and their price book revisions.
 */
public interface ChannelService {

    Channel getChannel(String channelParam);

    Channel getChannelById(String Id);

    Channel getDefaultServiceProviderChannel();

    List<Channel> getChannels();

    List<Channel> getChannels(Integer page, Integer perPage, String namePattern);

    void updateChannel(Channel channel);

    ChannelRevision getChannelRevision(Channel channel, Date date, boolean includeUnpulishedBundles);

    Revision getCurrentRevision(Channel channel);

    Revision getFutureRevision(Channel channel);

    Revision setRevisionDate(Date date, Channel channel);

    Revision getRevisionForTheDateGiven(Date date, Channel channel);

    ChannelRevision getCurrentChannelRevision(Channel channel, boolean includeUnpulishedBundles);

    ChannelRevision getFutureChannelRevision(Channel channel, boolean includeUnpulishedBundles);

    ChannelReferenceCatalogRevision getChannelReferenceCatalogRevision(Channel channel, Revision revision);

    void clearCache(boolean everything, Channel channel, Date date);

    /** Drops one cached channel revision on this node, or all of them. */
    void clearCacheByKey(boolean everything, String cacheKey);

    ChannelRevision getChannelRevision(Revision revision, CurrencyValue currency, Channel channel);

    Channel update(Channel channel);

    Revision getRevision(Channel channel, String timeline, Date revisionDate);
}
