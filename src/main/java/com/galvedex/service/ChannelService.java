/*
 * Declares the operations on sales channels: finding, creating, updating and removing them, their
 * catalogs and bundles, their currencies, and the dated revisions of their price books. Most
 * revision calls take a Channel together with a date, a timeline or a Revision. They return either
 * the plain Revision or a ChannelRevision built for it. The two cache methods drop those cached
 * channel revisions.
 */
package com.galvedex.service;

import com.galvedex.model.Catalog;
import com.galvedex.model.CatalogProductBundle;
import com.galvedex.model.Channel;
import com.galvedex.model.ChannelHandle;
import com.galvedex.model.ChannelReferenceCatalogRevision;
import com.galvedex.model.ChannelRevision;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.ProductBundle;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceInstanceConfig;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.service.exceptions.NoSuchChannelException;

import java.util.Date;
import java.util.List;
import java.util.Map;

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

    /**
     * The boolean flag, spelled includeUnpulishedBundles as it stands, also appears on
     * getCurrentChannelRevision and getFutureChannelRevision. Each caller has to choose whether
     * bundles outside the published set are wanted.
     */
    ChannelRevision getChannelRevision(Channel channel, Date date, boolean includeUnpulishedBundles);

    Revision getCurrentRevision(Channel channel);

    Revision getFutureRevision(Channel channel);

    Revision setRevisionDate(Date date, Channel channel);

    Revision getRevisionForTheDateGiven(Date date, Channel channel);

    ChannelRevision getCurrentChannelRevision(Channel channel, boolean includeUnpulishedBundles);

    ChannelRevision getFutureChannelRevision(Channel channel, boolean includeUnpulishedBundles);

    ChannelReferenceCatalogRevision getChannelReferenceCatalogRevision(Channel channel, Revision revision);

    /**
     * Like clearCacheByKey, it takes an everything flag that drops the whole cache. Unlike
     * clearCacheByKey, it names the single entry by channel and date rather than by a ready-made
     * key.
     */
    void clearCache(boolean everything, Channel channel, Date date);

    /** Drops one cached channel revision on this node, or all of them. */
    void clearCacheByKey(boolean everything, String cacheKey);

    ChannelRevision getChannelRevision(Revision revision, CurrencyValue currency, Channel channel);

    Channel update(Channel channel);

    Revision getRevision(Channel channel, String timeline, Date revisionDate);

    Catalog save(Catalog catalog);

    Channel createChannel(Channel channel);

    int count(String q);

    Catalog getChannelCatalog(String channelParam);

    /**
     * Declares NoSuchChannelException, as locateChannelInDirectoryService does. getChannel,
     * getChannelById and locateByChannelCode declare no exception, so callers of those cannot rely
     * on a thrown exception for an unknown channel.
     */
    Channel locateChannel(String channelName) throws NoSuchChannelException;

    int getChannelCount();

    boolean removeChannelById(String channelId);

    List<CurrencyValue> listCurrencies(String channelParam);

    List<Channel> listChannelsByProductBundle(ProductBundle bundle, Integer page, Integer perPage);

    boolean isChannelCreationAllowed();

    Channel locateByChannelCode(String channelCode);

    List<Catalog> listCatalogs(User user);

    List<Catalog> listCatalogs(User user, Integer page, Integer perPage);

    Catalog locateCatalogById(String ID);

    boolean removeCatalogById(String ID);

    Catalog updateCatalog(Catalog catalog);

    void syncChannel(Channel channel);

    CatalogProductBundle save(CatalogProductBundle catalogProductBundle);

    ChannelReferenceCatalogRevision createAndSaveChannelRefCatRevision(Channel channel, Revision revision);

    ChannelReferenceCatalogRevision getCurrentChannelReferenceCatalogRevision(Channel channel);

    Revision createRevision(Revision revision);

    Revision updateRevision(Revision revision);

    ChannelHandle getChannelHandleByServiceInstanceUuid(String channelUuid, String serviceInstanceUuId);

    void addChannelHandle(Channel channel, ChannelHandle channelHandle);

    ChannelRevision getCurrentChannelRevisionForTenant(Tenant tenant);

    /**
     * Same as the createChannel above, but it also takes the currencies for the new channel;
     * addCurrencyToChannel adds one currency to an existing channel.
     */
    Channel createChannel(Channel channel, List<CurrencyValue> currencyValues);

    void addCurrencyToChannel(Channel channel, CurrencyValue currencyValue);

    boolean isChannelDeletionAllowed(Channel channel);

    Channel locateChannelInDirectoryService(String channelName) throws NoSuchChannelException;

    /**
     * Overloaded to take either a Channel or a Tenant with a service instance uuid.
     * getChannelSettingsList gives ServiceInstanceConfig rows instead of a map, and only for a
     * Channel.
     */
    Map<String, String> getChannelSettings(Channel channel, String serviceInstanceUuid);

    Map<String, String> getChannelSettings(Tenant tenant, String serviceInstanceUuid);

    List<ServiceInstanceConfig> getChannelSettingsList(Channel channel, String serviceInstanceUuid);
}
