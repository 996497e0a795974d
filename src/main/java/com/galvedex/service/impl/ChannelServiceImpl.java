/*
 * Manages channels, each tied to a catalog with its own prices, and the dated revisions of those
 * catalogs, with a null channel standing for the reference catalog that channels copy product and
 * bundle prices from. Channel and catalog removals are soft: they stamp a removed date and actor
 * and rewrite the stored code, while channelLdapDAO gets an entry on create and loses it on
 * remove. Revision views come from getChannelRevision, which can keep a per-node map keyed by
 * channel id and revision start date. Writes such as updateChannel, syncChannel and
 * setRevisionDate call clearCache, which drops local entries and publishes a topic message so
 * other nodes drop theirs.
 */
package com.galvedex.service.impl;

import com.pelvaro.cpbm.jms.topic.ChannelClearCacheTopic;
import com.pelvaro.cpbm.jms.topic.service.TopicMessageProducer;
import com.galvedex.model.Catalog;
import com.galvedex.model.CatalogProductBundle;
import com.galvedex.model.Channel;
import com.galvedex.model.ChannelHandle;
import com.galvedex.model.ChannelReferenceCatalogRevision;
import com.galvedex.model.ChannelRevision;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.Product;
import com.galvedex.model.ProductBundle;
import com.galvedex.model.ProductBundleRevision;
import com.galvedex.model.ProductCharge;
import com.galvedex.model.ProductRevision;
import com.galvedex.model.RateCardCharge;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceConfig;
import com.galvedex.model.SupportedCurrency;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.CatalogDAO;
import com.galvedex.persistence.CatalogProductBundleDAO;
import com.galvedex.persistence.ChannelDAO;
import com.galvedex.persistence.ChannelLdapDAO;
import com.galvedex.persistence.RevisionDAO;
import com.galvedex.persistence.ServiceInstanceConfigurationDAO;
import com.galvedex.persistence.ServiceInstanceDao;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.ChannelService;
import com.galvedex.service.ConfigurationService;
import com.galvedex.service.ProductBundleService;
import com.galvedex.service.ProductService;
import com.galvedex.service.UserService;
import com.galvedex.service.exceptions.ChannelEditFailedException;
import com.galvedex.service.exceptions.NoSuchChannelException;
import com.galvedex.utils.DateUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 
 * Service for dealing with Channels
 * 
 */
@Service("channelService")
public class ChannelServiceImpl extends AbstractService implements ChannelService {

    private static Logger logger = Logger.getLogger(ChannelServiceImpl.class);

    /**
     * Per-node cache of channel revision views, keyed by getCacheKey on the channel and the
     * revision start date. Only getChannelRevision fills it, and only when the caching setting is
     * "true"; clearCacheByKey empties it. It is volatile because a full clear swaps in a new
     * synchronized map instead of clearing the old one, so other threads must see the new
     * reference.
     */
    private volatile Map<String, ChannelRevision> channelRevisionMapByDate = Collections.synchronizedMap(new HashMap<String, ChannelRevision>());

    @Autowired
    private ChannelDAO channelDAO;

    @Autowired
    private CatalogDAO catalogDAO;

    @Autowired
    private RevisionDAO revisionDAO;

    @Resource(name = "channelLdapDAO")
    private ChannelLdapDAO channelLdapDAO;

    @Autowired
    protected Configuration config;

    @Autowired
    private ProductService productService;

    @Autowired
    private ProductBundleService productBundleService;

    @Autowired
    private UserService userService;

    @Autowired
    private CatalogProductBundleDAO catalogProductBundleDAO;

    @Autowired
    private ConfigurationService configurationService;

    /**
     * Joins the channel part and the date part of a cache key; clearCache builds the undated key
     * with the same layout.
     */
    private final String KEY_SEPARATOR = ":";

    @Autowired
    private TopicMessageProducer topicMessageProducer;

    @Autowired
    private ServiceInstanceConfigurationDAO serviceInstanceConfigurationDAO;

    @Autowired
    private ServiceInstanceDao serviceInstanceDao;

    /**
     * Builds keys such as "7:" followed by Date.toString() of the start date for channel id 7. A
     * null channel, the reference catalog, gives "null:..." and a null date gives "...:null", so
     * the undated revision of channel 7 has key "7:null". Date.toString() keeps only whole
     * seconds, so two dates in the same second share a key.
     */
    private String getCacheKey(Channel channel, Date date) {
        String key = "";
        if (channel == null) {
            key += "null";
        } else {
            key += channel.getId();
        }
        key += KEY_SEPARATOR;
        if (date == null) {
            key += "null";
        } else {
            key += date;
        }
        return key;
    }

    /**
     * Gets the channel for the given param, or the default service provider channel when the param is null.
     * 
     */
    @Override
    @Transactional
    public Channel getChannel(String channelParam) {
        // A null param means the caller has no channel context, so the default channel is
        // returned; any other value is resolved by findByParam.
        if (channelParam == null) {
            return getDefaultServiceProviderChannel();
        }
        return channelDAO.findByParam(channelParam);
    }

    /**
     * Service layer to save the catalog object to database.
     * 
     */
    @Transactional
    public Catalog save(Catalog catalog) {
        // Stores the catalog through the channel DAO's generic save and casts the returned entity
        // back to Catalog.
        Catalog catalogSaved = (Catalog) channelDAO.saveGenericEntity(catalog);
        return catalogSaved;
    }

    /**
     * Service layer method to save the channel object to database.
     * 
     */
    @Transactional
    public Channel createChannel(Channel channel) {
        // The directory name is copied from the channel name at creation;
        // locateChannelInDirectoryService finds channels by this stored name, and updateChannel
        // does not change it.
        channel.setNameInDirectoryServer(channel.getName());
        channel = channelDAO.save(channel);
        // The first revision has no start date, so it is the channel's open revision that
        // setRevisionDate later dates; its creator is the catalog's creator.
        Revision revision = new Revision(channel.getCatalog(), null, new Date(), channel.getCatalog().getCreatedBy());
        revision = revisionDAO.save(revision);
        ChannelReferenceCatalogRevision channelReferenceCatalogRevision = new ChannelReferenceCatalogRevision();
        channelReferenceCatalogRevision.setChannel(channel);
        channelReferenceCatalogRevision.setChannelRevision(revision);
        // Pins the new channel revision to the reference catalog's current revision, looked up
        // with a null channel; syncChannel later moves this link forward.
        channelReferenceCatalogRevision.setReferenceCatalogRevision(getCurrentRevision(null));
        channelDAO.saveGenericEntity(channelReferenceCatalogRevision);
        // The directory entry is written after the database rows, so a failure in any save above
        // throws before the directory is touched.
        channelLdapDAO.create(channel);
        return channel;
    }

    /**
     * Get a channel by ID.
     * 
     */
    @Override
    @Transactional
    public Channel getChannelById(String Id) {
        return channelDAO.find(Id);
    }

    /**
     * Gets the service provider default channel .
     * 
     */
    @Override
    @Transactional
    public Channel getDefaultServiceProviderChannel() {
        String defaultChannel = config.getDefaultChannel();
        // A configured default name that matches no channel is not an error:
        // NoSuchChannelException is swallowed and the fallback below runs.
        if (defaultChannel != null && !defaultChannel.trim().equals("")) {
            try {
                return locateChannel(defaultChannel);
            } catch (NoSuchChannelException ex) {
                // fall back to the first channel
            }
        }
        // Ordering by id ascending makes the fallback the channel with the lowest id that is not
        // soft-deleted; with no such channel the method returns null.
        SearchParams params = new SearchParams();
        params.setOrderBy("id", SearchParams.Order.ASC);
        List<Channel> channels = channelDAO.findByCriteriaExcludingSoftDeleted(params, new HashMap<String, Object>());
        if (!channels.isEmpty()) {
            return channels.get(0);
        }
        return null;
    }

    /**
     * Get a list of channels.
     * 
     */
    @Override
    @Transactional
    public List<Channel> getChannels() {
        Map<String, Object> conditions = new HashMap<String, Object>();
        // Null search params leave paging to the DAO defaults; the empty condition map still keeps
        // soft-deleted channels out.
        return channelDAO.findByCriteriaExcludingSoftDeleted(null, conditions);
    }

    /**
     * Get a list of channels.
     * 
     */
    @Override
    @Transactional
    public List<Channel> getChannels(Integer page, Integer perPage, String namePattern) {
        Map<String, Object> conditions = new HashMap<String, Object>();
        if (!StringUtils.isEmpty(namePattern)) {
            // The value is the pattern followed by %, a prefix match, so "ac" becomes "ac%"; count
            // wraps its text on both sides instead.
            conditions.put("name_ilike", namePattern + "%");
        }
        SearchParams params = new SearchParams();
        if (perPage != null) {
            params.setMaxResults(perPage);
        }
        if (page != null && page.intValue() > 0) {
            // Pages are 1-based: page 3 with perPage 20 gives start (3 - 1) * 20 = 40. With
            // perPage null the start uses whatever default getMaxResults returns, and a null or
            // non-positive page keeps the default start.
            params.setStart(((page.intValue() - 1) * params.getMaxResults()));
        }
        return channelDAO.findByCriteriaExcludingSoftDeleted(params, conditions);
    }

    /**
     * Returns the count of Channels in the system given a query string.
     * 
     */
    @Transactional
    public int count(String q) {
        // Counts only channels whose removed_by is null, that is, not soft-deleted.
        String query = "SELECT COUNT(*) FROM Channel where removed_by is null";
        Map<String, Object> parameters = null;
        if (StringUtils.isNotBlank(q)) {
            // The text is wrapped as %q% here, so q = "ac" counts any name containing "ac", while
            // getChannels matches prefixes only; the two can disagree for the same text.
            query += " and name LIKE :namePattern";
            parameters = new HashMap<String, Object>();
            parameters.put("namePattern", "%" + q + "%");
        }
        return (int) channelDAO.findCountByQuery(query, parameters);
    }

    /**
     * Service layer to save the channel, after being edited.
     * 
     */
    @Override
    @Transactional
    public void updateChannel(Channel channel) {
        // Both name and code are required before any uniqueness lookup runs.
        if (StringUtils.isBlank(channel.getName()) || StringUtils.isBlank(channel.getCode())) {
            throw new ChannelEditFailedException("Channel name or code can not be null");
        }
        Channel existingChannel = null;

        try {
            // check for unique channel code
            existingChannel = locateByChannelCode(channel.getCode());
            // A match equal to the channel being edited is the channel itself and is allowed; any
            // other match means the code belongs to another channel.
            if (existingChannel != null && !existingChannel.equals(channel)) {
                throw new ChannelEditFailedException("Channel code should be unique");
            }
        } catch (IncorrectResultSizeDataAccessException e) {
            // More than one channel matching the code surfaces as this exception and is reported
            // as a duplicate code as well.
            throw new ChannelEditFailedException("Channel code should be unique");
        }

        try {
            // check for unique channel name
            existingChannel = locateChannel(channel.getName());
            // locateChannel throws NoSuchChannelException when nothing has this name, so reaching
            // this line means existingChannel is not null.
            if (!existingChannel.equals(channel)) {
                throw new ChannelEditFailedException("Channel name should be unique");
            }
        } catch (NoSuchChannelException e) {
            // name is not taken
        } catch (IncorrectResultSizeDataAccessException e) {
            throw new ChannelEditFailedException("Channel name should be unique");
        }
        // The cache for the future revision is cleared before the save, so views built from the
        // old channel data are dropped; clearCache also drops the undated key when that start date
        // lies after now.
        Revision futureRevision = getFutureRevision(channel);
        if (futureRevision != null) {
            clearCache(false, channel, futureRevision.getStartDate());
        }
        channelDAO.save(channel);
    }

    /**
     * Gets the catalog of the channel for the given param.
     * 
     */
    @Transactional
    public Catalog getChannelCatalog(String channelParam) {
        // A null param reads the default channel's catalog, through getChannel.
        Channel channel = getChannel(channelParam);
        return channel.getCatalog();
    }

    /**
     * Gets the channel.
     * 
     */
    @Transactional
    public Channel locateChannel(String channelName) throws NoSuchChannelException {
        // A null name skips the lookup and ends in the same NoSuchChannelException as an unknown
        // name.
        if (channelName != null) {
            Channel channel = channelDAO.findByName(channelName);
            if (channel != null) {
                return channel;
            }
        }
        throw new NoSuchChannelException("No such channel");
    }

    /**
     * Returns the count of Channels in the system.
     * 
     */
    @Transactional
    public int getChannelCount() {
        // count(null) adds no name filter, so this is the number of channels that are not
        // soft-deleted.
        return count(null);
    }

    /**
     * Removes the channel.
     * 
     */
    @Transactional
    public boolean removeChannelById(String channelId) {

        /* Returns false if the specified channel is already in use and cannot be deleted */
        if (areNonTerminatedTenantsPresentInChannel(channelId)) {
            // Channels that still have tenants not removed are kept, and false is returned before
            // anything changes.
            return false;
        }

        // Removal is a soft delete in order: each catalog-to-bundle mapping of the channel's
        // catalog gets the current actor as remover, then the catalog is marked, then the channel.
        Channel channel = channelDAO.find(channelId);
        try {
            Catalog catalog = channel.getCatalog();
            List<CatalogProductBundle> catalogProductBundles = catalogProductBundleDAO.findAllByCatalog(catalog);
            for (CatalogProductBundle catalogProductBundle : catalogProductBundles) {
                catalogProductBundle.setRemovedBy(actorService.getActor());
                catalogProductBundleDAO.merge(catalogProductBundle);
            }
            // The catalog code becomes _CT_<id>_<code>, so catalog 12 with code GOLD is stored as
            // _CT_12_GOLD. A result longer than 64 characters is cut to its first 63.
            StringBuilder catalogCode = new StringBuilder("_CT_");
            catalogCode.append(catalog.getId());
            catalogCode.append("_");
            catalogCode.append(catalog.getCode());
            if (catalogCode.toString().length() > 64) {
                catalog.setCode(catalogCode.toString().substring(0, 63));
            } else {
                catalog.setCode(catalogCode.toString());
            }
            catalog.setRemoved(new Date());
            catalog.setRemovedBy(actorService.getActor());
            catalogDAO.merge(catalog);
        } catch (Exception e) {
            // Any failure in the catalog step returns false before the channel itself is changed.
            logger.error("Failed to delete channel with id: " + channelId, e);
            return false;
        }
        try {

            channel.setRemoved(new Date());
            channel.setRemovedBy(actorService.getActor());

            // The channel code gets the same rewrite with the _CH_ prefix, so channel 5 with code
            // EU becomes _CH_5_EU, and the same 64/63 length cut.
            StringBuilder channelCode = new StringBuilder("_CH_");
            channelCode.append(channel.getId());
            channelCode.append("_");
            channelCode.append(channel.getCode());
            if (channelCode.toString().length() > 64) {
                channel.setCode(channelCode.toString().substring(0, 63));
            } else {
                channel.setCode(channelCode.toString());
            }
            channelDAO.merge(channel);
        } catch (Exception e) {
            logger.error("Failed to delete channel with id: " + channelId, e);
            return false;
        }
        // The cache is cleared only after both merges succeed, and the directory entry is deleted
        // last, so every early return above leaves the directory as it was.
        Revision futureRevision = getFutureRevision(channel);
        if (futureRevision != null) {
            clearCache(false, channel, futureRevision.getStartDate());
        }
        channelLdapDAO.delete(channel);
        return true;
    }

    /**
     * Returns the list of currencies for the given channel
     * 
     * @param channelParam
     * @return currenciesList List of currencies of the given channel
     */
    @Transactional
    public List<CurrencyValue> listCurrencies(String channelParam) {
        // The list follows the catalog's supported-currency order; a channel without a catalog
        // gives an empty list, and a null param reads the default channel.
        List<CurrencyValue> currenciesList = new ArrayList<CurrencyValue>();
        Channel channel = getChannel(channelParam);
        Catalog catalog = channel.getCatalog();
        if (catalog != null) {
            for (SupportedCurrency sc : catalog.getSupportedCurrenciesByOrder()) {
                currenciesList.add(sc.getCurrency());
            }
        }
        return currenciesList;
    }

    /**
     * Returns the list of channels that have the given product bundle
     * 
     * @param bundle
     * @return channels List of channels that have the given product bundles
     */
    @Transactional
    public List<Channel> listChannelsByProductBundle(ProductBundle bundle, Integer page, Integer perPage) {
        // Same 1-based paging as getChannels; the match between channels and the bundle is done by
        // the DAO.
        SearchParams params = new SearchParams();
        if (perPage != null) {
            params.setMaxResults(perPage);
        }
        if (page != null && page.intValue() > 0) {
            params.setStart(((page.intValue() - 1) * params.getMaxResults()));
        }
        List<Channel> channelList = channelDAO.findByProductBundle(params, bundle);
        return channelList;

    }

    /**
     * method to check if activation is allowed for the channels.Activation is allowed if any pb/product exists for the
     * channel and the current revision has already started.
     */
    @Transactional
    public boolean isChannelCreationAllowed() {
        boolean isAllowed = false;
        // check if products are added to the channel
        ChannelRevision channelRevision = getChannelRevision(null, getFutureRevision(null).getStartDate(), false);
        if (channelRevision != null) {
            // True if any published PB exists for channel.
            boolean publishedBundleExists = false;
            List<ProductBundleRevision> productBundleRevisions = channelRevision.getProductBundleRevisions();
            if (CollectionUtils.isNotEmpty(productBundleRevisions)) {
                for (ProductBundleRevision productBundleRevision : productBundleRevisions) {
                    if (productBundleRevision.getProductBundle().getPublish()) {
                        publishedBundleExists = true;
                        break;
                    }
                }
            }

            // Activation needs at least one product revision or one published bundle; with neither
            // it is refused at once. A null channel revision skips this test.
            if (CollectionUtils.isEmpty(channelRevision.getProductRevisions()) && !publishedBundleExists) {
                logger.debug("### Activation not allowed. No product/product bundle added.");
                return false;
            }
        }
        // check that the current revision has already started
        Date currentRevisionDate = getCurrentChannelRevision(null, false).getRevision().getStartDate();
        if (currentRevisionDate != null && currentRevisionDate.before(new Date())) {
            isAllowed = true;
        }
        return isAllowed;
    }

    @Transactional(readOnly = true)
    public Channel locateByChannelCode(String channelCode) {

        Map<String, Object> conditions = new HashMap<String, Object>();
        if (!StringUtils.isEmpty(channelCode)) {
            // An empty or null code adds no condition, leaving only the soft-delete filter;
            // otherwise the code is matched through the code_ilike condition and a single distinct
            // channel is expected.
            conditions.put("code_ilike", channelCode);
        }

        return channelDAO.findDistinctByCriteriaExcludingSoftDeleted(conditions);
    }

    /**
     * Lists the catalogs visible to the user.
     * 
     * @param user
     *            The user querying for the catalog list
     * @return catalogs
     */
    @Transactional
    public List<Catalog> listCatalogs(User user) {
        // Unpaged form: null page and perPage leave the DAO defaults in place.
        return listCatalogs(user, null, null);
    }

    /**
     * Lists the catalogs visible to the user, paged.
     * 
     * @param user
     *            The user querying for the catalog list
     * @param page
     *            page number
     * @param perPage
     *            number of items to show per page
     * @return catalogs
     */
    @Transactional
    public List<Catalog> listCatalogs(User user, Integer page, Integer perPage) {
        // The root system user and holders of ROLE_PRODUCT_CRUD see every catalog that is not
        // soft-deleted, paged like getChannels. Everyone else gets at most one catalog, that of
        // their source channel, and page and perPage are ignored.
        if (user.equals(userService.getSystemUser(UserService.Handle.ROOT)) || userService.hasAuthority(user, "ROLE_PRODUCT_CRUD")) {
            SearchParams params = new SearchParams();
            if (perPage != null) {
                params.setMaxResults(perPage);
            }
            if (page != null && page.intValue() > 0) {
                params.setStart(((page.intValue() - 1) * params.getMaxResults()));
            }
            Map<String, Object> conditions = new HashMap<String, Object>();
            return catalogDAO.findByCriteriaExcludingSoftDeleted(params, conditions);
        } else {
            List<Catalog> catalogs = new LinkedList<Catalog>();
            Channel channel = user.getSourceChannel();
            if (channel != null && channel.getCatalog() != null) {
                catalogs.add(channel.getCatalog());
            }
            return catalogs;
        }
    }

    /**
     * Locate a catalog by ID.
     * 
     * @return catalog, or null if it could not be found
     */
    @Transactional
    public Catalog locateCatalogById(String ID) {
        Catalog catalog = null;
        try {
            // Lookup errors are logged and turned into a null return, so callers must check for
            // null.
            catalog = catalogDAO.find(ID);
        } catch (Exception e) {
            logger.debug("Failed to locate the Product for ID: " + ID);
            logger.error(e);
        }
        return catalog;
    }

    /**
     * Removes the catalog.
     * 
     */
    @Transactional
    public boolean removeCatalogById(String ID) {
        try {
            // A catalog that cannot be found comes back null, and the calls below then throw into
            // the catch, so the method returns false.
            Catalog catalog = locateCatalogById(ID);
            catalog.setRemoved(new Date());
            catalog.setRemovedBy(actorService.getActor());
            // Same code rewrite as in removeChannelById: _CT_<id>_<code>, cut to 63 characters
            // when longer than 64.
            StringBuilder catalogCode = new StringBuilder("_CT_");
            catalogCode.append(catalog.getId());
            catalogCode.append("_");
            catalogCode.append(catalog.getCode());
            if (catalogCode.toString().length() > 64) {
                catalog.setCode(catalogCode.toString().substring(0, 63));
            } else {
                catalog.setCode(catalogCode.toString());
            }
            catalogDAO.merge(catalog);
            // The cache of the catalog's channel is cleared after the merge, keyed by that
            // channel's future revision start date.
            Revision futureRevision = getFutureRevision(catalog.getChannel());
            if (futureRevision != null) {
                clearCache(false, catalog.getChannel(), futureRevision.getStartDate());
            }
            return true;
        } catch (Exception e) {
            logger.error("Failed to delete catalog");
            return false;
        }
    }

    /**
     * Updates the catalog.
     * 
     */
    @Transactional
    public Catalog updateCatalog(Catalog catalog) {
        // Merges the catalog without calling clearCache.
        return catalogDAO.merge(catalog);
    }

    @Transactional
    @Override
    public ChannelRevision getChannelRevision(Channel channel, Date date, boolean includeUnpulishedBundles) {
        // The revision in effect at the date picks the cache key, so every date inside one
        // revision shares one entry; with no revision the result is null.
        Revision revision = getRevisionForTheDateGiven(date, channel);
        if (revision == null) {
            return null;
        }
        ChannelRevision channelRevision = new ChannelRevision();
        // The caching switch is read from stored configuration on every call, and only the exact
        // string "true" turns caching on.
        com.galvedex.model.Configuration configuration = configurationService.locateConfigurationByName("com.pelvaro.cpbm.channel.enable.caching");
        if (configuration.getValue().equals("true")) {
            String cacheKey = getCacheKey(channel, revision.getStartDate());
            if (channelRevisionMapByDate.get(cacheKey) == null) {
                // On a miss the DAO result for the requested date is stored under the revision's
                // start-date key.
                channelRevisionMapByDate.put(cacheKey, channelDAO.getChannelRevision(channel, date));
            }
            try {
                // Callers get a clone rather than the cached object, so the filtering below sets
                // lists on the copy. If the entry is missing or cloning fails, the view is read
                // from the database instead.
                channelRevision = (ChannelRevision) channelRevisionMapByDate.get(cacheKey).clone();
            } catch (Exception e) {
                logger.debug("Could not find in cache for " + cacheKey + ".. fetch from db");
                channelRevision = channelDAO.getChannelRevision(channel, date);
            }
        } else {
            channelRevision = channelDAO.getChannelRevision(channel, date);
        }
        // Only channel views drop unpublished bundles; the reference catalog keeps them all. The
        // bundle list and its lookup map are rebuilt together so they hold the same bundles.
        if (channel != null && !includeUnpulishedBundles) {
            List<ProductBundleRevision> filteredProductBundleRevisions = new ArrayList<ProductBundleRevision>();
            Map<ProductBundle, ProductBundleRevision> productBundleRevisionsMap = new HashMap<ProductBundle, ProductBundleRevision>();
            for (ProductBundleRevision productBundleRevision : channelRevision.getProductBundleRevisions()) {
                if (productBundleRevision.getProductBundle().getPublish()) {
                    filteredProductBundleRevisions.add(productBundleRevision);
                    productBundleRevisionsMap.put(productBundleRevision.getProductBundle(), productBundleRevision);
                }
            }
            channelRevision.setProductBundleRevisions(filteredProductBundleRevisions);
            channelRevision.setProductBundleRevisionsMap(productBundleRevisionsMap);
        }
        return channelRevision;
    }

    @Override
    @Transactional
    public Revision getCurrentRevision(Channel channel) {
        // When nothing is current yet, such as a new channel whose only revision is still undated,
        // the future revision stands in.
        Revision revision = revisionDAO.getCurrentRevision(channel);
        if (revision == null) {
            revision = revisionDAO.getFutureRevision(channel);
        }
        return revision;
    }

    @Override
    @Transactional(readOnly = true)
    public Revision getFutureRevision(Channel channel) {
        return revisionDAO.getFutureRevision(channel);
    }

    @Override
    @Transactional
    public Revision setRevisionDate(Date date, Channel channel) {
        // When a past date is selected this will return null; a null date takes the planned date away
        if (date != null && DateUtils.truncate(new Date()).after(DateUtils.truncate(date))) {
            return null;
        }
        // if the date selected is today move ahead
        if (date != null && DateUtils.truncate(new Date()).getTime() == (DateUtils.truncate(date).getTime())) {
            // A date of today becomes the current instant, so the revision starts at the moment of
            // the call.
            date = new Date();
        }
        Revision futureRevision = getFutureRevision(channel);
        // The cache entry under the old planned start is cleared before the date changes, because
        // the key is built from that date.
        if (futureRevision != null) {
            clearCache(false, channel, futureRevision.getStartDate());
        }
        boolean createNewFutureEntry = false;
        // A new future revision is needed only when an undated revision gets its first date: that
        // one becomes planned and a fresh undated one takes its place. Re-dating an already dated
        // revision, or clearing the date with null, reuses the same revision.
        if (futureRevision.getStartDate() == null && date != null) {
            createNewFutureEntry = true;
        }
        futureRevision.setStartDate(date);
        revisionDAO.merge(futureRevision);
        Revision newRevision = futureRevision;
        if (createNewFutureEntry) {
            // The fresh revision has no start date, belongs to the channel's catalog (none for the
            // reference catalog) and is created by the current actor.
            newRevision = new Revision();
            if (channel != null) {
                newRevision.setCatalog(channel.getCatalog());
            }
            newRevision.setCreatedBy(actorService.getActor());
            newRevision = revisionDAO.save(newRevision);
            if (channel != null) {
                // The new revision inherits the reference catalog revision of the one just dated,
                // so the channel keeps the same sync point until syncChannel moves it.
                ChannelReferenceCatalogRevision channelCurrentReferenceCatalogRevision = channelDAO.getChannelReferenceCatalogRevision(channel,
                        futureRevision);
                Revision referenceCatalogRevision = channelCurrentReferenceCatalogRevision.getReferenceCatalogRevision();
                ChannelReferenceCatalogRevision channelReferenceCatalogRevision = new ChannelReferenceCatalogRevision();
                channelReferenceCatalogRevision.setChannel(channel);
                channelReferenceCatalogRevision.setReferenceCatalogRevision(referenceCatalogRevision);
                channelReferenceCatalogRevision.setChannelRevision(newRevision);
                channelDAO.saveGenericEntity(channelReferenceCatalogRevision);
            }
        }
        // Returns the new undated revision when one was made, otherwise the revision whose date
        // was set.
        return newRevision;
    }

    @Override
    @Transactional
    public Revision getRevisionForTheDateGiven(Date date, Channel channel) {
        Revision revision = revisionDAO.getRevisionForTheDateGiven(date, channel);
        // Falls back to the future revision when there is none for the date and no current one.
        if (revision == null && revisionDAO.getCurrentRevision(channel) == null) {
            revision = revisionDAO.getFutureRevision(channel);
        }
        return revision;
    }

    @Transactional
    public void syncChannel(Channel channel) {

        // Brings the channel's future revision in line with the reference catalog's current
        // revision: the link row is created if missing and pointed at that revision, then prices
        // are copied.
        Revision channelFutureRevision = getFutureRevision(channel);
        Revision refPriceBookCurrentRevision = getCurrentRevision(null);
        ChannelReferenceCatalogRevision channelReferenceCatalogRevision = channelDAO.getChannelReferenceCatalogRevision(channel, channelFutureRevision);
        if (channelReferenceCatalogRevision == null) {
            channelReferenceCatalogRevision = new ChannelReferenceCatalogRevision();
            channelReferenceCatalogRevision.setChannel(channel);
            channelReferenceCatalogRevision.setChannelRevision(channelFutureRevision);
        }
        channelReferenceCatalogRevision.setReferenceCatalogRevision(refPriceBookCurrentRevision);
        channelDAO.saveGenericEntity(channelReferenceCatalogRevision);

        // The reference catalog's products at its current revision are compared with the channel's
        // products at its future revision.
        List<ProductRevision> rpbProductRevisions = this.getChannelRevision(null, refPriceBookCurrentRevision.getStartDate(), false).getProductRevisions();
        List<ProductRevision> channelProductRevisions = this.getChannelRevision(channel, channelFutureRevision.getStartDate(), false).getProductRevisions();

        // Products the channel already lists are skipped below, so their existing channel prices
        // stay as they are.
        List<Product> productsInCatalog = new ArrayList<Product>();
        for (ProductRevision productRevision : channelProductRevisions) {
            productsInCatalog.add(productRevision.getProduct());
        }

        // Only charges in currencies the channel's catalog supports are copied.
        List<CurrencyValue> channelCurrencyVals = new ArrayList<CurrencyValue>();
        for (SupportedCurrency supportedCurrency : channel.getCatalog().getSupportedCurrencies()) {
            channelCurrencyVals.add(supportedCurrency.getCurrency());
        }

        for (ProductRevision rpbProdcutRevision : rpbProductRevisions) {

            // Are we interested in this product?
            if ((rpbProdcutRevision.getProduct().getRemoved() != null && refPriceBookCurrentRevision.getId() >= rpbProdcutRevision.getProduct()
                    .getRemovedInRevision().getId())
                    || productsInCatalog.contains(rpbProdcutRevision.getProduct())) {
                // Skipped are products the channel already lists and products removed in a
                // revision at or before the reference catalog's current one, compared by revision
                // id: a product removed in revision 40 is skipped when the current revision id is
                // 40 or higher.
                continue;
            }

            for (ProductCharge productCharge : rpbProdcutRevision.getProductCharges()) {
                if (channelCurrencyVals.contains(productCharge.getCurrencyValue())) {
                    // Each matching charge sets that product's price for the channel in the
                    // channel's future revision through productService.
                    productService.updatePriceForProduct(productCharge.getProduct(), channel, productCharge.getCurrencyValue(), productCharge.getPrice(),
                            channelFutureRevision, false);
                }
            }
        }
        // The cache is cleared last, after the link and all prices are written.
        Revision futureRevision = getFutureRevision(channel);
        if (futureRevision != null) {
            clearCache(false, channel, futureRevision.getStartDate());
        }
    }

    /**
     * Create a catalog to Product Bundle mapping
     */
    @Transactional
    public CatalogProductBundle save(CatalogProductBundle catalogProductBundle) {
        // The cache of the catalog's channel is cleared before the mapping is saved.
        Revision futureRevision = getFutureRevision(catalogProductBundle.getCatalog().getChannel());
        if (futureRevision != null) {
            clearCache(false, catalogProductBundle.getCatalog().getChannel(), futureRevision.getStartDate());
        }
        return (CatalogProductBundle) channelDAO.saveGenericEntity(catalogProductBundle);
    }

    /**
     * Get the current revision for the catalog.
     * 
     */
    @Override
    @Transactional
    public ChannelRevision getCurrentChannelRevision(Channel channel, boolean includeUnpulishedBundles) {
        // Takes the start date of the current revision, or of the future one when nothing is
        // current, and reads the view for that date.
        Revision currentRevision = getCurrentRevision(channel);
        return getChannelRevision(channel, currentRevision.getStartDate(), includeUnpulishedBundles);
    }

    /**
     * Get the future revision for the catalog.
     * 
     * @param channel
     * @return
     */
    @Override
    @Transactional
    public ChannelRevision getFutureChannelRevision(Channel channel, boolean includeUnpulishedBundles) {
        // Returns null when the channel has no future revision.
        Revision futureRevision = getFutureRevision(channel);
        if (futureRevision == null) {
            return null;
        }
        return getChannelRevision(channel, futureRevision.getStartDate(), includeUnpulishedBundles);
    }

    /**
     * Creates and saves channel reference catalog revision
     * 
     * @param channel
     * @param revision
     * @return
     */
    @Transactional
    public ChannelReferenceCatalogRevision createAndSaveChannelRefCatRevision(Channel channel, Revision revision) {

        Revision refCatalogRevision = null;
        // The new link reuses the reference catalog revision of the channel's current link, so a
        // new channel revision keeps its sync point; only without a current link does it fall back
        // to the reference catalog's current revision.
        ChannelReferenceCatalogRevision currentChannelRefCatRev = channelDAO.getCurrentChannelReferenceCatalogRevision(channel);

        if (currentChannelRefCatRev != null) {
            refCatalogRevision = currentChannelRefCatRev.getReferenceCatalogRevision();
        } else {
            refCatalogRevision = getCurrentRevision(null);
        }

        ChannelReferenceCatalogRevision channelReferenceCatalogRevision = new ChannelReferenceCatalogRevision();
        channelReferenceCatalogRevision.setChannel(channel);
        channelReferenceCatalogRevision.setChannelRevision(revision);
        channelReferenceCatalogRevision.setReferenceCatalogRevision(refCatalogRevision);

        // The cache is cleared before the link is saved.
        Revision futureRevision = getFutureRevision(channel);
        if (futureRevision != null) {
            clearCache(false, channel, futureRevision.getStartDate());
        }

        return (ChannelReferenceCatalogRevision) channelDAO.saveGenericEntity(channelReferenceCatalogRevision);
    }

    /**
     * @param channel
     * @return
     */
    @Transactional(readOnly = true)
    public ChannelReferenceCatalogRevision getCurrentChannelReferenceCatalogRevision(Channel channel) {
        return channelDAO.getCurrentChannelReferenceCatalogRevision(channel);
    }

    /**
     * @param channel
     * @param revision
     * @return
     */
    @Override
    @Transactional(readOnly = true)
    public ChannelReferenceCatalogRevision getChannelReferenceCatalogRevision(Channel channel, Revision revision) {
        return channelDAO.getChannelReferenceCatalogRevision(channel, revision);
    }

    @Override
    public void clearCache(boolean everything, Channel channel, Date date) {
        // Takes the time once, so the future-date test below compares against the moment the call
        // began.
        Date currentDate = new Date();
        String cacheKey = getCacheKey(channel, date);
        // Clears this node first, then publishes the key with the everything flag so other nodes
        // clear the same entries.
        clearCacheByKey(everything, cacheKey);
        ChannelClearCacheTopic channelClearCacheTopic = new ChannelClearCacheTopic(cacheKey, everything);
        topicMessageProducer.send(channelClearCacheTopic);
        // A partial clear for a date after now also drops the channel's undated key, such as
        // "7:null", the key under which the view of an undated revision is cached.
        if (!everything && date != null && date.after(currentDate)) {
            cacheKey = getCacheKey(channel, null);
            clearCacheByKey(everything, cacheKey);
            channelClearCacheTopic = new ChannelClearCacheTopic(cacheKey, everything);
            topicMessageProducer.send(channelClearCacheTopic);
        }
    }

    /**
     * Saves the given revision.
     * 
     * @param revision
     * @return
     */
    @Transactional
    public Revision createRevision(Revision revision) {
        // Saves or merges the revision without calling clearCache.
        return revisionDAO.save(revision);
    }

    @Transactional
    public Revision updateRevision(Revision revision) {
        return revisionDAO.merge(revision);
    }

    @Transactional(readOnly = true)
    public ChannelHandle getChannelHandleByServiceInstanceUuid(String channelUuid, String serviceInstanceUuId) {

        ChannelHandle channelHandle = null;

        // A blank channel uuid returns null without any lookup; otherwise the uuid is resolved
        // through getChannel and findByParam.
        if (StringUtils.isNotBlank(channelUuid)) {

            Channel channel = getChannel(channelUuid);

            if (channel != null) {
                for (ChannelHandle handle : channel.getChannelHandles()) {
                    // The first handle whose service instance id equals the given uuid is
                    // returned; with no match the result stays null.
                    if (handle.getServiceInstanceId().equals(serviceInstanceUuId)) {
                        channelHandle = handle;
                        break;
                    }
                }
            }
        }

        return channelHandle;
    }

    /**
     * Add a channel handle to the channel
     * 
     */
    @Deprecated
    @Transactional
    public void addChannelHandle(Channel channel, ChannelHandle channelHandle) {

        // A null channel or handle leaves everything unchanged; otherwise the handle is added to
        // the channel's collection and the channel merged.
        if (channel != null && channelHandle != null) {

            channel.getChannelHandles().add(channelHandle);
            channelDAO.merge(channel);
        }

    }

    @Transactional
    public ChannelRevision getCurrentChannelRevisionForTenant(Tenant tenant) {
        // The tenant's source channel supplies the revision, and trial accounts see only bundles
        // marked as trial-eligible.
        Revision revision = this.getCurrentRevision(tenant.getSourceChannel());
        return getChannelRevisionFilteredForTrial(revision, tenant.getCurrency(), tenant.getSourceChannel(), tenant.getAccountType().isTrial());
    }

    @Override
    @Transactional
    public ChannelRevision getChannelRevision(Revision revision, CurrencyValue currency, Channel channel) {
        // Non-trial view: every bundle kept by getChannelRevision stays, with charges cut to the
        // given currency.
        return getChannelRevisionFilteredForTrial(revision, currency, channel, false);
    }

    /**
     * Creates a channel revision with charges in the given currency only; when isTrial is set, only bundles eligible
     * for trial are kept
     * 
     * @param revision
     * @param currency
     * @param channel
     * @param isTrial
     * @return
     */
    private ChannelRevision getChannelRevisionFilteredForTrial(Revision revision, CurrencyValue currency, Channel channel, boolean isTrial) {
        // Starts from the channel view without unpublished bundles, then fills a new
        // ChannelRevision with per-currency copies, so the view from getChannelRevision is not
        // altered.
        ChannelRevision channelRevision = getChannelRevision(channel, revision.getStartDate(), false);
        ChannelRevision newChannelRevision = new ChannelRevision();
        newChannelRevision.setRevision(channelRevision.getRevision());
        newChannelRevision.setChannel(channelRevision.getChannel());

        // Filter product bundle revisions based on currency and trial availability
        List<ProductBundleRevision> productBundleRevisions = new ArrayList<ProductBundleRevision>();
        Map<ProductBundle, ProductBundleRevision> productBundleRevisionMap = new HashMap<ProductBundle, ProductBundleRevision>();
        for (ProductBundleRevision productBundleRevisionOld : channelRevision.getProductBundleRevisions()) {
            ProductBundleRevision productBundleRevision = this.getProductBundleRevisionCurrency(currency, productBundleRevisionOld);

            // The copy is made before this test, and bundles without trial eligibility are dropped
            // only for trial tenants.
            if (isTrial && !productBundleRevisionOld.getProductBundle().getTrialEligibility()) {
                continue;
            }

            productBundleRevisions.add(productBundleRevision);
            productBundleRevisionMap.put(productBundleRevision.getProductBundle(), productBundleRevision);
        }
        newChannelRevision.setProductBundleRevisions(productBundleRevisions);
        newChannelRevision.setProductBundleRevisionsMap(productBundleRevisionMap);

        Map<Product, ProductRevision> productRevisionsMap = new HashMap<Product, ProductRevision>();
        List<ProductRevision> productRevisions = new ArrayList<ProductRevision>();
        // Products are not filtered for trial; each gets the same currency cut as the bundles.
        for (ProductRevision productRevisionOld : channelRevision.getProductRevisions()) {
            ProductRevision productRevision = this.getProductRevisionForTenantCurrency(currency, productRevisionOld);
            productRevisions.add(productRevision);
            productRevisionsMap.put(productRevision.getProduct(), productRevision);
        }
        newChannelRevision.setProductRevisions(productRevisions);
        newChannelRevision.setProductRevisionsMap(productRevisionsMap);

        return newChannelRevision;
    }

    /**
     * Copies the bundle revision's fields and keeps only rate card charges in the given currency;
     * a bundle with no charge in that currency comes back with an empty charge list.
     */
    private ProductBundleRevision getProductBundleRevisionCurrency(CurrencyValue currency, ProductBundleRevision productBundleRevision) {

        ProductBundleRevision productBundleRevisionForTenantCurrency = new ProductBundleRevision();
        productBundleRevisionForTenantCurrency.setEntitlements(productBundleRevision.getEntitlements());
        productBundleRevisionForTenantCurrency.setProductBundle(productBundleRevision.getProductBundle());
        productBundleRevisionForTenantCurrency.setProvisioningConstraints(productBundleRevision.getProvisioningConstraints());
        productBundleRevisionForTenantCurrency.setRevision(productBundleRevision.getRevision());

        List<RateCardCharge> rateCardCharges = new ArrayList<RateCardCharge>();
        for (RateCardCharge charge : productBundleRevision.getRateCardCharges()) {

            BigDecimal price = BigDecimal.ZERO;
            // Each charge is copied into a new RateCardCharge, so the rounding below does not
            // change the source charge.
            RateCardCharge currencyCharge = new RateCardCharge(charge.getCurrencyValue(), charge.getCatalog(), charge.getPrice(), null, null, null,
                    charge.getRevision());
            currencyCharge.setRateCardComponent(charge.getRateCardComponent());
            if (charge.getCurrencyValue().equals(currency)) {

                RoundingMode roundingMode = null;
                // The rounding mode is read from configuration for each matching charge; an empty
                // or unknown name leaves it null and HALF_UP is used.
                String mode = config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_roundingMode_charge);
                if (StringUtils.isNotEmpty(mode)) {
                    roundingMode = getRoundingMode(mode);
                }

                if (roundingMode != null) {
                    // The price gets the currency's default fraction digits: 10.125 with two
                    // digits becomes 10.13 under HALF_UP and 10.12 under DOWN, and with no
                    // fraction digits 10.5 becomes 11 under HALF_UP.
                    price = currencyCharge.getPrice().setScale(currency.getCurrency().getDefaultFractionDigits(), roundingMode);
                } else {
                    price = currencyCharge.getPrice().setScale(currency.getCurrency().getDefaultFractionDigits(), RoundingMode.HALF_UP);
                }
                currencyCharge.setPrice(price);
                rateCardCharges.add(currencyCharge);

            }

        }
        productBundleRevisionForTenantCurrency.setRateCardCharges(rateCardCharges);

        return productBundleRevisionForTenantCurrency;
    }

    /**
     * Same as the bundle copy but for product charges: charges in other currencies are dropped,
     * and matching ones are copied and rounded with the configured mode.
     */
    private ProductRevision getProductRevisionForTenantCurrency(CurrencyValue currency, ProductRevision productRevision) {

        ProductRevision prodRevision = new ProductRevision();
        prodRevision.setMediationRules(productRevision.getMediationRules());
        prodRevision.setProduct(productRevision.getProduct());
        prodRevision.setRevision(productRevision.getRevision());
        List<ProductCharge> rateCardCharges = new ArrayList<ProductCharge>();
        for (ProductCharge charge : productRevision.getProductCharges()) {

            BigDecimal price = BigDecimal.ZERO;
            ProductCharge currencyCharge = new ProductCharge(charge.getProduct(), charge.getCurrencyValue(), charge.getCatalog(), charge.getPrice(), null,
                    null, charge.getRevision());
            if (charge.getCurrencyValue().equals(currency)) {

                RoundingMode roundingMode = null;
                String mode = config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_roundingMode_charge);
                if (StringUtils.isNotEmpty(mode)) {
                    roundingMode = getRoundingMode(mode);
                }
                if (roundingMode != null) {
                    price = currencyCharge.getPrice().setScale(currency.getCurrency().getDefaultFractionDigits(), roundingMode);
                } else {
                    price = currencyCharge.getPrice().setScale(currency.getCurrency().getDefaultFractionDigits(), RoundingMode.HALF_UP);
                }
                currencyCharge.setPrice(price);
                rateCardCharges.add(currencyCharge);
            }

        }
        prodRevision.setProductCharges(rateCardCharges);
        return prodRevision;
    }

    /**
     * Create a channel with supported currencies as specified and product charges from SP.
     * 
     * @param channel
     * @return
     */
    @Transactional
    public Channel createChannel(Channel channel, List<CurrencyValue> currencyValues) {

        // check if the unique code entered already exists or not
        Channel existingChannel = locateByChannelCode(channel.getCode());
        if (existingChannel != null) {
            // Returns null when the code is taken, without saying why.
            return null;
        }

        // check for unique channel name
        try {
            // Finding a channel with the name returns null too; creation goes on only in the
            // catch, when the name is free.
            existingChannel = locateChannel(channel.getName());
            // Channel name exists - channel creation is supported only if both name and code do not exist
            return null;
        } catch (NoSuchChannelException e) {

            // Create Catalog
            Catalog catalog = new Catalog(channel.getName(), channel.getDescription(), null, null, actorService.getActor());
            // The catalog takes the channel's name and description, and its supported currencies
            // come from the given list, each stamped with the current actor.
            Set<SupportedCurrency> supportedCurrencies = new HashSet<SupportedCurrency>();
            for (CurrencyValue currencyValue : currencyValues) {
                supportedCurrencies.add(new SupportedCurrency(catalog, currencyValue, actorService.getActor()));
            }
            catalog.setSupportedCurrencies(supportedCurrencies);
            Catalog catalogSaved = (Catalog) channelDAO.saveGenericEntity(catalog);

            // Create Channel
            channel.setCatalog(catalogSaved);
            channel.setNameInDirectoryServer(channel.getName());
            channel = channelDAO.save(channel);
            // The first revision is the open one, undated. The link to the reference catalog's current revision,
            // saved next, is where later syncs start from.
            Revision revision = new Revision(channel.getCatalog(), null, new Date(), channel.getCatalog().getCreatedBy());
            revision = revisionDAO.save(revision);
            ChannelReferenceCatalogRevision channelReferenceCatalogRevision = new ChannelReferenceCatalogRevision();
            channelReferenceCatalogRevision.setChannel(channel);
            channelReferenceCatalogRevision.setChannelRevision(revision);
            channelReferenceCatalogRevision.setReferenceCatalogRevision(getCurrentRevision(null));
            channelDAO.saveGenericEntity(channelReferenceCatalogRevision);

            // Copy all product charges for the specified currencies from SP
            copyAllProductCharges(channel, currencyValues);

            // The directory entry is written last, as in the one-argument createChannel.
            channelLdapDAO.create(channel);
            return channel;
        }
    }

    /**
     * @param channel
     * @param cvList
     */
    private void copyAllProductCharges(Channel channel, List<CurrencyValue> cvList) {

        // Charges are read from the reference catalog's current revision and written into the new
        // channel's future revision.
        Revision refPriceBookCurrentRevision = getCurrentRevision(null);
        Revision channelFutureRevision = getFutureRevision(channel);

        List<ProductRevision> rpbProductRevisions = this.getChannelRevision(null, refPriceBookCurrentRevision.getStartDate(), false).getProductRevisions();

        for (ProductRevision rpbProdcutRevision : rpbProductRevisions) {

            // Are we interested in this product?
            if ((rpbProdcutRevision.getProduct().getRemoved() != null && rpbProdcutRevision.getProduct().getIsReplaced())
                    && refPriceBookCurrentRevision.getId() >= rpbProdcutRevision.getProduct().getRemovedInRevision().getId()) {
                // Unlike syncChannel, a removed product is skipped only when it is also marked
                // replaced and was removed at or before the reference catalog's current revision;
                // removed but unreplaced products still have their charges copied.
                continue;
            }

            // Copy product charges
            for (ProductCharge productCharge : rpbProdcutRevision.getProductCharges()) {
                // Every charge in one of the requested currencies is copied as a new ProductCharge
                // on the channel's catalog, stamped with the current actor as creator and updater.
                if (cvList.contains(productCharge.getCurrencyValue())) {
                    ProductCharge newProductCharge = new ProductCharge(productCharge.getProduct(), productCharge.getCurrencyValue(), channel.getCatalog(),
                            productCharge.getPrice(), actorService.getActor(), actorService.getActor(), channelFutureRevision);
                    channelDAO.saveGenericEntity(newProductCharge);
                }
            }
        }
    }

    /**
     * Add a supported currency to the channel's catalog
     * 
     * @param channel
     * @param currencyValue
     */
    @Transactional
    public void addCurrencyToChannel(Channel channel, CurrencyValue currencyValue) {

        // A currency the catalog already supports, or one that is not active, returns without
        // changes.
        if (channel.getCatalog().getSupportedCurrencyValuesByOrder().contains(currencyValue)) {
            // Catalog already has the supported currency
            return;
        }

        if (!currencyValue.isActive()) {
            // CurrencyValue is not active
            return;
        }

        Revision refPriceBookCurrentRevision = getCurrentRevision(null);
        Revision channelFutureRevision = getFutureRevision(channel);

        // The reference catalog view is read before the currency is added; its bundle map gives
        // reference prices for each channel bundle below.
        ChannelRevision channelRevision = getChannelRevision(null, refPriceBookCurrentRevision.getStartDate(), false);
        List<ProductRevision> rpbProductRevisions = channelRevision.getProductRevisions();
        Map<ProductBundle, ProductBundleRevision> productBundleMap = channelRevision.getProductBundleRevisionsMap();

        // Add the currency
        SupportedCurrency new_currency = new SupportedCurrency(channel.getCatalog(), currencyValue, actorService.getActor());
        // The new currency is added to the catalog's existing set and the catalog merged before
        // any prices are copied.
        Set<SupportedCurrency> supportedCurrencies = channel.getCatalog().getSupportedCurrencies();
        supportedCurrencies.add(new_currency);
        channel.getCatalog().setSupportedCurrencies(supportedCurrencies);
        catalogDAO.merge(channel.getCatalog());

        for (ProductRevision rpbProdcutRevision : rpbProductRevisions) {
            for (ProductCharge productCharge : rpbProdcutRevision.getProductCharges()) {
                // Every reference product charge in the new currency is copied into the channel's
                // future revision, whether or not the channel already lists that product.
                if (productCharge.getCurrencyValue().equals(currencyValue)) {
                    productService.updatePriceForProduct(productCharge.getProduct(), channel, productCharge.getCurrencyValue(), productCharge.getPrice(),
                            channelFutureRevision, false);
                }
            }
        }

        // Bundles come from the channel's future view with unpublished ones included, and each
        // must be present in the reference bundle map for its charges to be read.
        List<ProductBundleRevision> productBundleRevisions = this.getFutureChannelRevision(channel, true).getProductBundleRevisions();
        for (ProductBundleRevision productBundleRevision : productBundleRevisions) {
            List<RateCardCharge> rateCardCharges = productBundleMap.get(productBundleRevision.getProductBundle()).getRateCardCharges();
            for (RateCardCharge charge : rateCardCharges) {
                if (charge.getCurrencyValue().equals(currencyValue)) {
                    // The price goes in with the recurring flag of the charge's rate card
                    // component.
                    productBundleService.updatePriceForBundle(productBundleRevision.getProductBundle(), channel, currencyValue, charge.getPrice(),
                            channelFutureRevision, charge.getRateCardComponent().isRecurring(), false);
                }
            }
        }
        // Cleared after all writes, using the future revision read at the start of the method.
        clearCache(false, channel, channelFutureRevision.getStartDate());
    }

    public void clearCacheByKey(boolean everything, String cacheKey) {
        // A full clear swaps in a new empty synchronized map; a partial clear removes one key and
        // keeps the other entries.
        if (everything) {
            channelRevisionMapByDate = Collections.synchronizedMap(new HashMap<String, ChannelRevision>());
        } else {
            channelRevisionMapByDate.remove(cacheKey);
        }
    }

    @Transactional
    public boolean isChannelDeletionAllowed(Channel channel) {

        boolean isChannelDeletionAllowed = false;

        if (channel != null) {

            // Deletion is allowed only for a non-null channel with no tenants that are not
            // removed; a null channel gives false.
            isChannelDeletionAllowed = !areNonTerminatedTenantsPresentInChannel(channel.getId().toString());

        }

        return isChannelDeletionAllowed;
    }

    private boolean areNonTerminatedTenantsPresentInChannel(String channelId) {

        Map<String, Object> parameters = new HashMap<String, Object>();
        // Counts tenants whose source channel is this id and whose removed_by is null; any count
        // above zero keeps the channel.
        String query = "select count(id) from Tenant where source_channel_id=:channelId and removed_by is null";
        parameters.put("channelId", channelId);

        if ((int) channelDAO.findCountByQuery(query, parameters) > 0) {
            return true;
        }

        return false;
    }

    private RoundingMode getRoundingMode(String roundingModeString) {
        try {
            // Upper-cases the configured name first, so "half_even" maps to HALF_EVEN; any name
            // that is not a RoundingMode constant gives null.
            return RoundingMode.valueOf(roundingModeString.toUpperCase());
        } catch (Exception e) {
            return null;
        }
    }

    @Transactional(readOnly = true)
    public Channel locateChannelInDirectoryService(String channelName) throws NoSuchChannelException {
        if (channelName != null) {
            // Looks up by the name stored for the directory server at creation, which can differ
            // from the current channel name.
            Channel channel = channelDAO.findByNameInDirectoryServer(channelName);
            if (channel != null) {
                return channel;
            }
        }
        throw new NoSuchChannelException("No such channel");
    }

    @Transactional(readOnly = true)
    public Map<String, String> getChannelSettings(Channel channel, String serviceInstanceUuid) {

        Map<String, String> map = new HashMap<String, String>();

        ServiceInstance serviceInstance = serviceInstanceDao.getInstanceByUUID(serviceInstanceUuid);
        // An unknown service instance uuid gives an empty map.
        if (serviceInstance == null) {
            return map;
        }
        // Settings for this channel and instance are flattened to name and value; if two share a
        // name, the later one in the list wins.
        List<ServiceInstanceConfig> serviceInstanceConfigs = serviceInstanceConfigurationDAO.findByTargetTypeIdAndName(null, channel, serviceInstance, null);

        if (CollectionUtils.isNotEmpty(serviceInstanceConfigs)) {
            for (ServiceInstanceConfig serviceInstanceConfig : serviceInstanceConfigs) {
                map.put(serviceInstanceConfig.getName(), serviceInstanceConfig.getValue());
            }
        }

        return map;
    }

    @Transactional(readOnly = true)
    public Map<String, String> getChannelSettings(Tenant tenant, String serviceInstanceUuid) {

        Map<String, String> map = new HashMap<String, String>();

        // The channel comes through the tenant's catalog; a catalog with no channel gives an empty
        // map.
        Channel channel = tenant.getCatalog().getChannel();

        if (channel == null) {
            return map;
        }

        return getChannelSettings(channel, serviceInstanceUuid);
    }

    @Transactional(readOnly = true)
    public List<ServiceInstanceConfig> getChannelSettingsList(Channel channel, String serviceInstanceUuid) {
        ServiceInstance serviceInstance = serviceInstanceDao.getInstanceByUUID(serviceInstanceUuid);
        if (serviceInstance == null) {
            // Unlike the map form, an unknown instance gives null rather than an empty result.
            return null;
        }
        List<ServiceInstanceConfig> serviceInstanceConfigs = serviceInstanceConfigurationDAO.findByTargetTypeIdAndName(null, channel, serviceInstance, null);
        return serviceInstanceConfigs;
    }

    @Transactional
    @Override
    public Channel update(Channel channel) {
        // Plain merge: no uniqueness checks and no clearCache call, unlike updateChannel.
        return channelDAO.merge(channel);
    }

    @Override
    @Transactional(readOnly = true)
    public Revision getRevision(Channel channel, String timeline, Date revisionDate) {
        Revision.Timeline timelineObj = null;
        try{
            // Any text that is not a Timeline constant, null included, selects current.
            timelineObj = Revision.Timeline.valueOf(timeline);
        }catch(Exception e){
            timelineObj = Revision.Timeline.current;
        }

        switch(timelineObj){
            case history:
                // history with a date returns the revision in effect at that date; without a date
                // it acts like current.
                if(revisionDate != null){
                    return getRevisionForTheDateGiven(revisionDate, channel);
                }else{
                    return getCurrentRevision(channel);
                }
            case planned:
                return getFutureRevision(channel);
            case current:
                return getCurrentRevision(channel);
        }
        // Reached only if Timeline has a constant other than the three cases above.
        return null;
    }
}
