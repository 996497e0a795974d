/*
 * Manages catalog products and their prices. It creates, edits, reorders and soft-deletes
 * products, keeps per-currency charges in price-book revisions (the channel-less price book and
 * each channel's catalog), and builds the mediation rules that tie products to service usage
 * types. Writes go to the DAOs first and then clear the ChannelService price cache for the
 * affected revision date, so later reads see the change. Reads resolve a channel revision first,
 * then the product's revision within it, then its charges. The class keeps no state of its own
 * beyond the injected services.
 */
package com.galvedex.service.impl;

import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.galvedex.model.Catalog;
import com.galvedex.model.Category;
import com.galvedex.model.Channel;
import com.galvedex.model.ChannelRevision;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.EntityBase;
import com.galvedex.model.MediationRule;
import com.galvedex.model.MediationRuleDiscriminator;
import com.galvedex.model.Product;
import com.galvedex.model.ProductCharge;
import com.galvedex.model.ProductRevision;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceDiscriminator;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceResourceType;
import com.galvedex.model.ServiceResourceTypeGeneratedUsage;
import com.galvedex.model.ServiceUsageType;
import com.galvedex.model.ServiceUsageTypeUomScale;
import com.galvedex.model.User;
import com.galvedex.persistence.CatalogDAO;
import com.galvedex.persistence.CategoryDAO;
import com.galvedex.persistence.ChannelDAO;
import com.galvedex.persistence.CurrencyValueDAO;
import com.galvedex.persistence.MediationRuleDAO;
import com.galvedex.persistence.ProductDAO;
import com.galvedex.persistence.RevisionDAO;
import com.galvedex.persistence.ServiceInstanceDao;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.ChannelService;
import com.galvedex.service.DateTimeService;
import com.galvedex.service.ObjectLookupService;
import com.galvedex.service.ProductBundleService;
import com.galvedex.service.ProductService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.galvedex.service.exceptions.FileUploadException;
import com.galvedex.utils.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Registered as the "productService" bean; its ObjectLookupService lookup always returns null, so
 * real product lookups go through locateProduct and locateProductByCode.
 */
@Service("productService")
public class ProductServiceImpl extends AbstractService implements ProductService, ObjectLookupService {

    private static Logger logger = Logger.getLogger(ProductServiceImpl.class);

    @Autowired
    private ProductDAO productDAO;

    @Autowired
    private CatalogDAO catalogDAO;

    @Autowired
    private ChannelDAO channelDAO;

    @Autowired
    private ChannelService channelService;

    @Autowired
    private ProductBundleService productBundleService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private UserService userService;

    @Autowired
    private RevisionDAO revisionDAO;

    @Autowired
    private CurrencyValueDAO currencyValueDAO;

    @Autowired
    private CategoryDAO categoryDAO;

    @Autowired
    private MediationRuleDAO mediationRuleDAO;

    /**
     * Supplies every cloud-type service instance when getUtilityChargesMap gets no usable instance
     * UUID.
     */
    @Autowired
    private ConnectorManagementService connectorManagementService;

    /**
     * Resolves a service instance from its UUID in getUtilityChargesMap.
     */
    @Autowired
    private ServiceInstanceDao serviceInstanceDao;

    /**
     * Read only by getConversionFactor, for the configured number of hours in a month.
     */
    @Autowired
    private Configuration configuration;

    /**
     * Resolves the service instance named by UUID when createProduct builds a new product.
     */
    @Autowired
    protected ConnectorConfigurationManager connectorConfigurationManager;

    @Autowired
    private DateTimeService dateTimeService;

    /**
     * Clears the cached channel-less price book for the start date of the given revision. Passing
     * null means "use the current future revision of the channel-less price book".
     */
    private void clearReferencePriceBookCache(Revision futureRevision) {

        if (futureRevision == null) {
            // The future revision is looked up only when the caller has none to hand.
            futureRevision = channelService.getFutureRevision(null);
        }
        // If there is still no future revision, nothing is cleared.
        if (futureRevision != null) {
            channelService.clearCache(false, null, futureRevision.getStartDate());
        }
    }

    /**
     * Passes a null page and a perPage of 0. Because 0 is not null, the three-argument overload
     * forwards 0 to setMaxResults; it does not leave the limit unset.
     */
    @Transactional
    public List<Product> listProducts(Revision revision) {
        return listProducts(null, 0, revision);
    }

    @Transactional
    public List<Product> listProducts(Integer page, Integer perPage, Revision revision) {
        return listProducts(null, page, perPage, revision);
    }

    /**
     * An empty or null name pattern becomes a null filter, so the DAO lists every product of the
     * revision. Results are always ordered by ascending sortOrder.
     */
    @Transactional
    public List<Product> listProducts(String prodNamePattern, Integer page, Integer perPage, Revision revision) {
        Map<String, Object> conditions = new HashMap<String, Object>();
        String prodNameToSearch = null;
        if (!StringUtils.isEmpty(prodNamePattern)) {
            prodNameToSearch = prodNamePattern;
        }
        SearchParams params = new SearchParams();
        if (perPage != null) {
            params.setMaxResults(perPage);
        }
        // The offset is computed from the limit already set on params. For example, page 3 with
        // perPage 10 starts at row 20. A null page or a page of 0 or less keeps the default start.
        if (page != null && page > 0) {
            params.setStart((page - 1) * params.getMaxResults());
        }
        params.setOrderBy("sortOrder", SearchParams.Order.ASC);
        return productDAO.listProductsForTheRevisionGiven(params, conditions, revision, (ServiceInstance) null,
                prodNameToSearch);

    }

    @Override
    @Transactional(readOnly = true)
    public List<Product> listProductsByServiceInstance(ServiceInstance serviceInstance, Integer page, Integer perPage) {
        Map<String, Object> conditions = new HashMap<String, Object>();
        SearchParams params = new SearchParams();
        // Unlike listProducts, a perPage of 0 or less is ignored here, so SearchParams keeps its
        // default limit.
        if (perPage != null && perPage > 0) {
            params.setMaxResults(perPage);
        }
        if (page != null && page > 0) {
            params.setStart((page - 1) * params.getMaxResults());
        }
        params.setOrderBy("sortOrder", SearchParams.Order.ASC);
        // Always lists against the current revision of the channel-less price book, and applies no
        // name filter.
        return productDAO.listProductsForTheRevisionGiven(params, conditions,
                channelService.getCurrentRevision(null), serviceInstance, null);
    }

    /**
     * Stamps the acting user as creator and updater. After saving, it clears the channel-less
     * future-revision cache so the new product shows up in planned pricing.
     */
    @Transactional
    public Product save(Product product) {

        product.setCreatedBy(this.actorService.getActor());
        product.setUpdatedBy(this.actorService.getActor());
        Product newProduct = productDAO.save(product);
        // Setting sort order for this product newly created.
        newProduct.setSortOrder(newProduct.getId());
        // The generated id is only known after the first save. A second save is needed to persist
        // the initial sortOrder, which is set equal to that id.
        newProduct = productDAO.save(newProduct);

        // Clear cache after successfully saving.
        clearReferencePriceBookCache(null);

        return newProduct;

    }

    @Override
    @Transactional
    public Product locateProductById(String ID) {
        return locateProduct(ID, true);
    }

    @Override
    @Transactional
    public Product locateProduct(String ID, boolean includeDeleted) {
        Product product = null;
        Map<String, Object> conditions = new HashMap<String, Object>();
        // A non-numeric ID throws NumberFormatException here. It is caught below, logged, and the
        // method returns null, as it does when no product matches.
        try {
            conditions.put("id", Long.parseLong(ID));
            if (includeDeleted) {
                product = productDAO.findDistinctByCriteria(conditions);
            } else {
                product = productDAO.findDistinctByCriteriaExcludingSoftDeleted(conditions);
            }
        } catch (Exception e) {
            logger.debug("Failed to locate the Product for ID: " + ID);
            logger.error(e);
        }
        return product;
    }

    /**
     * Clears the whole price cache (first argument true, no channel, no date) before merging. Both
     * steps run in the same transaction, and the merged instance is returned.
     */
    @Transactional
    public Product updateProduct(Product product) {
        // Clear cache after successfully updating.
        channelService.clearCache(true, null, null);
        return productDAO.merge(product);

    }

    @Transactional
    public void updateProductsSortOrder(String[] productIdList) {
        int i = 0;
        for (String productId : productIdList) {
            Product product = locateProduct(productId, true);
            // Sort positions start at 1 and follow the array order. For ["7","3"], product 7 gets
            // 1 and product 3 gets 2. Soft-deleted products are included, so their positions are
            // overwritten too.
            product.setSortOrder(++i);
            productDAO.merge(product);

        }
        // Clear cache after successfully updating.
        channelService.clearCache(true, null, null);
    }

    /**
     * Soft-deletes a product. It records when it was removed, by whom, whether it was replaced,
     * and the future revision it was removed in. It also renames the code, which frees the old
     * code for reuse. Returns false only when an exception is thrown inside the try block.
     */
    @Transactional
    public boolean removeProductById(String ID, boolean isReplaced) {

        // The find happens outside the try block, so nothing here guards a missing product.
        Product product = productDAO.find(ID);

        try {
            Revision futureRevision = channelService.getFutureRevision(null);
            product.setRemoved(new Date());
            product.setIsReplaced(isReplaced);
            product.setRemovedBy(this.actorService.getActor());
            product.setRemovedInRevision(futureRevision);
            // The new code is "_P_", the id, "_" and the old code. For id 42 and code "VM-SMALL"
            // this gives "_P_42_VM-SMALL" (14 characters), which is kept whole. Anything longer
            // than 64 characters is cut to its first 63.
            StringBuilder productCode = new StringBuilder("_P_");
            productCode.append(product.getId());
            productCode.append("_");
            productCode.append(product.getCode());
            if (productCode.toString().length() > 64) {
                product.setCode(productCode.toString().substring(0, 63));
            } else {
                product.setCode(productCode.toString());
            }
            productDAO.merge(product);
            // Clear cache after successfully updating.
            if (isReplaced) {
                // A replaced product only clears the channel-less future price book. An outright
                // removal clears every cache entry for the future revision's start date.
                clearReferencePriceBookCache(futureRevision);
            } else {
                channelService.clearCache(true, null, futureRevision.getStartDate());
            }
            return true;
        } catch (Exception e) {
            logger.error("Failed to delete product");
            return false;
        }
    }

    /**
     * Always returns null, whatever class or id is passed.
     */
    public <T extends EntityBase> T locateObjectById(Class<T> klass, String typeId) {
        return null;
    }

    @Override
    @Transactional
    public Product locateProductByCode(String code) {
        return productDAO.findByCode(code);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isCodeUnique(String code) {
        return productDAO.isCodeUnique(code);
    }

    @Transactional(readOnly = true)
    public int getProductsCount() {
        Map<String, Object> parameters = new HashMap<String, Object>();

        String query = "";

        // Counts only rows whose removed_by column is null, so soft-deleted products are left out.
        query = "select count(*) from Product where removed_by is null";

        int count = (int) productDAO.findCountByQuery(query, parameters);
        return count;
    }

    @Transactional(readOnly = true)
    public int getProductsCount(String prodNamePattern) {
        Map<String, Object> parameters = new HashMap<String, Object>();

        String query = "";

        // The pattern is bound to LIKE unchanged, so the caller must supply any wildcards. For
        // example, "vm%" counts live products whose names start with "vm".
        query = "select count(*) from Product where removed_by is null AND name like :namePattern";
        parameters.put("namePattern", prodNamePattern);

        int count = (int) productDAO.findCountByQuery(query, parameters);
        return count;
    }

    @Transactional
    public List<ProductCharge> getProductChannelCharges(Product product, Channel channel, Date date) {
        // Returns an empty list when the channel revision has the product but no product revision
        // for it. If there is no channel revision at all, getProductRevision hands back an empty
        // ProductRevision instead, and its charges are returned.
        ProductRevision productRevision = getProductRevision(product, date, channel);
        if (productRevision == null) {
            return new ArrayList<ProductCharge>();
        }
        return productRevision.getProductCharges();
    }

    @Transactional
    public ProductCharge getProductChannelCharges(Product product, Channel channel, CurrencyValue currencyValue,
            Date date) {
        return getProductChannelCharge(product, channel, currencyValue, date);

    }

    @Transactional
    public ProductCharge getProductChannelChargesAnonymously(Product product, Channel channel,
            CurrencyValue currencyValue, Date date) {
        return getProductChannelCharge(product, channel, currencyValue, date);

    }

    /**
     * Returns the first charge whose currency equals the requested one, or null when the product
     * has no revision or no charge in that currency. This is shared by the normal and the
     * anonymous public variants.
     */
    private ProductCharge getProductChannelCharge(Product product, Channel channel, CurrencyValue currencyValue,
            Date date) {
        ProductRevision productRevision = getProductRevision(product, date, channel);
        if (productRevision != null) {
            for (ProductCharge productCharge : productRevision.getProductCharges()) {
                // Each charge must carry a currency value, because equals is called on it.
                if (productCharge.getCurrencyValue().equals(currencyValue)) {
                    return productCharge;
                }
            }
        }
        return null;

    }

    @Transactional
    public List<ProductCharge> getProductCharges(Product product, Date date) {
        ProductRevision productRevision = getProductRevision(product, date, null);
        if (productRevision != null) {
            return productRevision.getProductCharges();
        }
        return new ArrayList<ProductCharge>();

    }

    /**
     * Returns the start date of the planned revision as reported by the DAO, not a boolean.
     */
    @Transactional
    public Date hasPlanndedProductRevisions() {
        return revisionDAO.getReferencePriceBookPlanndedRevisionDate();
    }

    @Transactional
    public List<Revision> getReferencePriceBookHistoryRevisions() {
        // Get the current revision for standard price book
        Revision revision = revisionDAO.getCurrentRevision(null);
        // History is read up to the current revision's start date. If that revision has no start
        // date yet, the current time is used instead.
        return revisionDAO.getHistoryRevisions(null,
                (revision.getStartDate() != null ? revision.getStartDate() : new Date()), new SearchParams());

    }

    /**
     * Only the new charges map is applied. Each new charge goes through updatePriceForProduct with
     * cache clearing off, and one cache clear follows at the end.
     */
    @Transactional
    public void planCharges(Map<Product, List<ProductCharge>> currentProductChargesMap,
            Map<Product, List<ProductCharge>> newProductChargesMap, Revision futureRevision) {

        // A revision with no catalog belongs to the channel-less price book, so channel stays null
        // and updatePriceForProduct skips its currency-support check.
        Channel channel = null;
        if (futureRevision.getCatalog() != null) {
            channel = futureRevision.getCatalog().getChannel();
        }
        // Planned charges will be added only for a new price charges for a particular product.
        Set<Map.Entry<Product, List<ProductCharge>>> newChargesentrySet = newProductChargesMap.entrySet();
        for (Map.Entry<Product, List<ProductCharge>> entry : newChargesentrySet) {
            List<ProductCharge> newChargesList = entry.getValue();
            for (ProductCharge newCharge : newChargesList) {
                // Passing false defers cache clearing to the single call after the loop, so the
                // cache is not cleared once per charge.
                updatePriceForProduct(newCharge.getProduct(), channel, newCharge.getCurrencyValue(),
                        newCharge.getPrice(), futureRevision, false);

            }

        }
        // Clears the cache using this revision's start date, not a freshly looked-up future
        // revision.
        clearReferencePriceBookCache(futureRevision);
    }

    /**
     * Works exactly like planCharges. Each new charge either updates the future-revision charge in
     * place or adds a new one, and the cache is cleared once at the end.
     */
    @Transactional
    public void editPlannedCharges(Map<Product, List<ProductCharge>> plannedChargesMap,
            Map<Product, List<ProductCharge>> newProductChargesMap, Revision futureRevision) {

        Channel channel = null;
        if (futureRevision.getCatalog() != null) {
            channel = futureRevision.getCatalog().getChannel();
        }
        Set<Map.Entry<Product, List<ProductCharge>>> newChargesentrySet = newProductChargesMap.entrySet();

        for (Map.Entry<Product, List<ProductCharge>> entry : newChargesentrySet) {
            List<ProductCharge> newChargesList = entry.getValue();

            for (ProductCharge newCharge : newChargesList) {
                updatePriceForProduct(newCharge.getProduct(), channel, newCharge.getCurrencyValue(),
                        newCharge.getPrice(), futureRevision, false);

            }
        }

        clearReferencePriceBookCache(futureRevision);
    }

    /**
     * Lists the start dates of the catalog's revisions that began strictly before the current
     * revision. A null catalog means the channel-less price book.
     */
    @Transactional(readOnly = true)
    public List<Date> getHistoryDates(Catalog catalog) {

        // The cast assumes the DAO returns an ArrayList; any other List type would throw
        // ClassCastException.
        List<Revision> revisions = (ArrayList<Revision>) revisionDAO.locateAllCatalogRevisions(catalog);

        List<Date> historyDates = new ArrayList<Date>();
        Date currentRevisionStartDate = null;

        if (catalog == null) {
            currentRevisionStartDate = channelService.getCurrentRevision(null).getStartDate();
        } else {
            currentRevisionStartDate = channelService.getCurrentRevision(catalog.getChannel()).getStartDate();
        }
        for (Revision revision : revisions) {
            if (revision.getStartDate() != null && currentRevisionStartDate != null
                    && revision.getStartDate().before(currentRevisionStartDate)) {
                // Each date is inserted at the front, which reverses the DAO order. Revisions
                // returned oldest first therefore come out newest first. Revisions with no start
                // date, or starting on or after the current start, are skipped.
                historyDates.add(0, revision.getStartDate());
            }
        }
        return historyDates;
    }

    /**
     * Gives the channel-less future revision a start date and persists it.
     */
    @Transactional
    public void setReferencePriceBookFutureRevisionDate(Date startDate) {

        Revision futureRevision = revisionDAO.getFutureRevision(null);

        // Trying to schedule a future revision, when there is not already a future revision available
        if (futureRevision.getStartDate() == null) {
            // When the future revision has no start date yet, a fresh Revision is saved alongside
            // it. The existing futureRevision object still receives the date below.
            Revision newRevision = new Revision(null, null, new Date(), actorService.getActor());
            revisionDAO.save(newRevision);
        }

        // The cache is cleared before the date changes, so the entries keyed by the old start date
        // are the ones cleared. That old date may be null.
        clearReferencePriceBookCache(futureRevision);
        futureRevision.setStartDate(startDate);
        channelDAO.saveGenericEntity(futureRevision);
    }

    /**
     * Clears the cache for the current future date first, then lets ChannelService move the
     * channel-less revision to the new date. In the reverse order, the old date's entries would no
     * longer be found.
     */
    @Transactional
    public void editReferencePriceBookFutureRevisionDate(Date startDate) {

        // 1. Clear current cache.
        clearReferencePriceBookCache(null);

        // 2. Set the revision date.
        channelService.setRevisionDate(startDate, null);

    }

    /**
     * Clears the cache first, then sets a null revision date, which unschedules the planned
     * channel-less charges.
     */
    @Transactional
    public void removePlannedChargesDate() {
        clearReferencePriceBookCache(null);
        channelService.setRevisionDate(null, null);

    }

    /**
     * Collects every charge in the given currency across all product revisions of the current
     * channel revision. A null catalog means the channel-less price book. The date argument plays
     * no part in the lookup.
     */
    @Override
    @Transactional(readOnly = true)
    public List<ProductCharge> getEffectiveProductUtilityCharges(Catalog catalog, CurrencyValue currency, Date date) {

        ChannelRevision channelRevision = null;
        if (catalog == null) {
            channelRevision = channelService.getCurrentChannelRevision(null, false);
        } else {
            channelRevision = channelService.getCurrentChannelRevision(catalog.getChannel(), false);
        }
        List<ProductCharge> productCharges = new ArrayList<ProductCharge>();

        // The current channel revision must exist, because its product revisions are read without
        // a null check.
        for (ProductRevision productRevision : channelRevision.getProductRevisions()) {

            for (ProductCharge productCharge : productRevision.getProductCharges()) {
                if (productCharge.getCurrencyValue().equals(currency)) {
                    productCharges.add(productCharge);
                }
            }
        }

        return productCharges;

    }

    @Transactional
    public Revision getCurrentRevision(Catalog catalog) {
        if (catalog == null) {
            return channelService.getCurrentRevision(null);
        } else {
            return channelService.getCurrentRevision(catalog.getChannel());
        }

    }

    /**
     * Checks whether any revision was in force one millisecond before the current plan date. That
     * reference date is the current revision's start if it is not in the future, and otherwise
     * today's date as returned by DateUtils.truncate.
     */
    @Transactional
    public boolean doesReferencePriceBookHaveHistoricalRevisions() {
        Revision revision = channelService.getCurrentRevision(null);
        Date date = null;
        if (revision.getStartDate() != null && !revision.getStartDate().after(new Date())) {
            date = revision.getStartDate();
        } else {
            date = DateUtils.truncate(new Date());
        }
        // For a start of 2020-01-01 00:00:00.000, the probe is 1999-12-31 23:59:59.999 local time.
        // Any revision found then counts as history.
        Date dayBeforeTheCurrentPlanDate = new Date(date.getTime() - 1);
        if (channelService.getRevisionForTheDateGiven(dayBeforeTheCurrentPlanDate, null) != null) {
            return true;
        }

        return false;
    }

    /**
     * Gathers every planned charge for the catalog's channel from its future channel revision. The
     * catalog must not be null.
     */
    @Transactional
    public List<ProductCharge> getCatalogPlannedChargesForAllProducts(Catalog catalog) {
        List<ProductCharge> productCharges = new ArrayList<ProductCharge>();
        for (ProductRevision productRevision : channelService.getFutureChannelRevision(catalog.getChannel(), false)
                .getProductRevisions()) {
            productCharges.addAll(productRevision.getProductCharges());
        }
        return productCharges;
    }

    @Override
    @Transactional(readOnly = true)
    public List<Revision> getAllRevisions(Catalog catalog) {
        return revisionDAO.getAllRevisions(catalog);

    }

    /**
     * Copies the submitted charges onto a newly saved product and assigns each copy to a
     * price-book revision.
     */
    private void setChargesForTheProductCreated(Product product, List<ProductCharge> productCharges,
            boolean isReplacementProduct) {
        Revision productRevision = null;
        // A replacement product is priced in the future revision. A new product is priced in the
        // last revision returned, and also gets a copy of each charge in every channel's current
        // revision that supports its currency.
        if (isReplacementProduct) {
            productRevision = channelService.getFutureRevision(null);
        } else {
            // getAllRevisions(null) must return at least one revision; on an empty list, get(size
            // - 1) throws IndexOutOfBoundsException.
            List<Revision> allRPBRevisions = getAllRevisions(null);
            productRevision = allRPBRevisions.get(allRPBRevisions.size() - 1);
        }
        List<Channel> channels = channelService.getChannels(null, null, null);
        // creating a map to store the current plan revisions for the channel.
        Map<Channel, Revision> channelCurrentPlanRevisionMap = new HashMap<Channel, Revision>();
        Map<Channel, List<CurrencyValue>> channelCurrenciesSupportedMap = new HashMap<Channel, List<CurrencyValue>>();
        for (Channel channel : channels) {
            channelCurrentPlanRevisionMap.put(channel, channelService.getCurrentRevision(channel));
            // Each channel must have a catalog. The supported currencies are read once per channel
            // here rather than once per charge.
            channelCurrenciesSupportedMap.put(channel, channel.getCatalog().getSupportedCurrencyValuesByOrder());
        }

        for (ProductCharge productCharge : productCharges) {
            // Main
            ProductCharge newproductCharge = new ProductCharge(product, productCharge.getCurrencyValue(), null,
                    productCharge.getPrice(), actorService.getActor(), actorService.getActor(), productRevision);
            channelDAO.saveGenericEntity(newproductCharge);
            // Replacement products get only the channel-less charge in the future revision. The
            // per-channel copies below are made only for brand-new products.
            if (!isReplacementProduct) {
                // channels
                for (Channel channel : channels) {
                    // Channels whose catalog does not support the charge's currency get no copy.
                    // For example, a charge in a currency that only one of three catalogs supports
                    // produces one channel copy.
                    if (!channelCurrenciesSupportedMap.get(channel).contains(productCharge.getCurrencyValue())) {
                        continue;
                    }
                    ProductCharge channelProductCharge = new ProductCharge(product, productCharge.getCurrencyValue(),
                            channel.getCatalog(), productCharge.getPrice(), actorService.getActor(),
                            actorService.getActor(), channelCurrentPlanRevisionMap.get(channel));
                    channelDAO.saveGenericEntity(channelProductCharge);

                }
            }

        }

    }

    /**
     * Create a product.
     */
    @Transactional
    public void createProduct(Product product, Set<MediationRule> mediationStrategyRules) {
        // Does nothing unless a product and at least one mediation rule are given. When it runs,
        // the product is saved before the rules so they can reference it.
        if (product != null && mediationStrategyRules != null && mediationStrategyRules.size() > 0) {
            this.save(product);
            // For each mediation strategy save it in the database linking the products.
            for (MediationRule mediationStrategyRule : mediationStrategyRules) {
                // Set the mediation strategy - product mappings
                mediationStrategyRule.setProduct(product);

                // Service Instance
                mediationStrategyRule.setServiceInstance(product.getServiceInstance());
                mediationRuleDAO.save(mediationStrategyRule);

            }
        }

    }

    /**
     * Returns all products indexed by their Usage type.
     */
    @Transactional
    public Map<ServiceUsageType, List<Product>> getProductsByUsageType(Revision revision) {
        // A null service instance means products of every service instance are grouped.
        return this.getProductsByUsageType(revision, null);
    }

    @Override
    @Transactional
    public Map<ServiceUsageType, List<Product>> getProductsByUsageType(Revision revision,
            ServiceInstance serviceInstance) {
        Map<ServiceUsageType, List<Product>> usageTypeProductChargesMap = new HashMap<ServiceUsageType, List<Product>>();

        // Uses the channel-less channel revision for the given revision's start date. The revision
        // must not be null.
        List<ProductRevision> productRevisions = channelService.getChannelRevision(null, revision.getStartDate(),
                false).getProductRevisions();

        for (ProductRevision productRevision : productRevisions) {
            if (productRevision.getProduct().getServiceInstance() != null) {
                if (serviceInstance == null || serviceInstance.equals(productRevision.getProduct().getServiceInstance()))
                {
                    // A product is added once per mediation rule. Two rules with the same usage
                    // type therefore list the product twice under that type.
                    for (MediationRule mediationRule : productRevision.getMediationRules()) {

                        // The first rule seen for a usage type creates its list, and later rules
                        // append to it. Both branches add the same product.
                        if (!usageTypeProductChargesMap.containsKey(mediationRule.getServiceUsageType())) {
                            usageTypeProductChargesMap.put(mediationRule.getServiceUsageType(),
                                    new ArrayList<Product>());
                            usageTypeProductChargesMap.get(mediationRule.getServiceUsageType()).add(
                                    productRevision.getProduct());
                        } else {
                            usageTypeProductChargesMap.get(mediationRule.getServiceUsageType()).add(
                                    productRevision.getProduct());
                        }
                    }
                }
            }
        }
        return usageTypeProductChargesMap;
    }

    @Override
    @Transactional
    public ProductRevision getProductRevision(Product product, Date date, Channel channel) {
        ChannelRevision channelRevision = channelService.getChannelRevision(channel, date, false);
        // When no channel revision exists for that date, an empty ProductRevision is returned
        // rather than null.
        if (channelRevision == null) {
            return new ProductRevision();
        }
        // Returns null when the channel revision does not contain the product, so callers must
        // handle both null and empty results.
        return channelRevision.getProductRevisionsMap().get(product);
    }

    /**
     * Filter product revisions applicable for the given service resource type and discriminators
     * 
     * @param serviceInstance
     * @param serviceResourceType
     * @param discriminators
     * @param user
     * @return List of filtered product revisions
     */
    @Transactional
    public List<ProductRevision> listProductRevisions(ServiceInstance serviceInstance,
            ServiceResourceType serviceResourceType, Map<String, String> discriminators, User user) {

        // Filters against the current revision of the user's tenant's source channel, which must
        // be set.
        List<ProductRevision> productRevisions = channelService.getCurrentChannelRevision(
                user.getTenant().getSourceChannel(), false).getProductRevisions();

        List<ProductRevision> filteredProductRevisions = new ArrayList<ProductRevision>();

        // Only products bound to exactly the given service instance are considered. Products with
        // no service instance are skipped.
        for (ProductRevision productRevision : productRevisions) {
            if (productRevision.getProduct().getServiceInstance() != null
                    && productRevision.getProduct().getServiceInstance().equals(serviceInstance)) {
                List<ServiceResourceTypeGeneratedUsage> serviceResourceTypeGeneratedUsages = serviceResourceType
                        .getServiceResourceGenerate();
                List<MediationRule> mediationRules = productRevision.getMediationRules();
                // The break adds a product revision at most once, as soon as one of its mediation
                // rules matches.
                for (MediationRule mediationRule : mediationRules) {
                    if (isApplicableForFiltering(mediationRule, discriminators, serviceResourceTypeGeneratedUsages)) {
                        filteredProductRevisions.add(productRevision);
                        break;
                    }
                }
            }
        }
        return filteredProductRevisions;

    }

    @Transactional(readOnly = true)
    public MediationRule findMediationRule(Long id) {
        return this.productDAO.findMediationRule(id);
    }

    /**
     * Stamps creator, updater and the update time from DateTimeService, then saves through the
     * generic channel DAO. The saved instance is returned.
     */
    @Transactional
    public ProductCharge saveProductCharge(ProductCharge charge) {
        charge.setCreatedBy(this.actorService.getActor());
        charge.setUpdatedBy(this.actorService.getActor());
        charge.setUpdatedAt(this.dateTimeService.getCurrentDate());

        charge = (ProductCharge) channelDAO.saveGenericEntity(charge);
        return charge;
    }

    @Transactional(readOnly = true)
    public MediationRuleDiscriminator findMediationRuleDiscriminator(Long id) {
        return this.productDAO.findMediationRuleDiscriminator(id);
    }

    /**
     * Check if mediation rule is applicable for filtering product revisions.
     * 
     * @param mediationRule Mediation rule being filtered
     * @param valueDiscriminators value discriminators object
     * @param serviceResourceTypeGeneratedUsages list of generate usage object for the object being filtered
     * @return true if mediation rule is applicable to be selected
     */
    private boolean isApplicableForFiltering(MediationRule mediationRule, Map<String, String> valueDiscriminators,
            List<ServiceResourceTypeGeneratedUsage> serviceResourceTypeGeneratedUsages) {
        // A rule applies only if its usage type name matches one of the usage types the resource
        // type generates. The discriminator check comes after that.
        boolean isUsageTypeCorrect = false;

        for (ServiceResourceTypeGeneratedUsage serviceResourceTypeGeneratedUsage : serviceResourceTypeGeneratedUsages) {
            if (serviceResourceTypeGeneratedUsage.getUsageTypeName().equals(
                    mediationRule.getServiceUsageType().getUsageTypeName())) {
                isUsageTypeCorrect = true;
                break;
            }
        }

        // Check if usage type is correct.
        if (!isUsageTypeCorrect) {
            return false;
        }

        Set<MediationRuleDiscriminator> mediationRuleDiscriminators = mediationRule.getMediationRuleDiscriminators();

        // A rule with no discriminators matches any request, whatever discriminator values were
        // supplied.
        if (mediationRuleDiscriminators == null || mediationRuleDiscriminators.size() == 0) {
            return true; // No discriminators on the rule: it applies.
        }

        // With no supplied values, every discriminator is treated as satisfied and the rule
        // applies.
        if (valueDiscriminators != null && valueDiscriminators.size() != 0) {
            Map<String, Boolean> discriminatorValueStatus = new HashMap<String, Boolean>();
            for (MediationRuleDiscriminator discriminator : mediationRuleDiscriminators) {
                Object value = valueDiscriminators.get(discriminator.getServiceDiscriminator().getDiscriminatorName());
                MediationRuleDiscriminator.Operator operator = discriminator.getOperator();
                // Each discriminator starts as matching. Only a supplied value can turn it false.
                Boolean status = true;

                // A discriminator whose name has no supplied value keeps status true.
                if (value == null) {
                    // A missing value leaves the status as matching
                } else {
                    // EQUAL_TO matches when the supplied value equals the rule's value. Every
                    // other operator matches when they differ. For example, with supplied zone
                    // "A", EQUAL_TO "A" is true and NOT_EQUAL_TO "A" is false.
                    switch (operator) {
                    case EQUAL_TO:
                        if (!value.toString().equals(discriminator.getDiscriminatorValue())) {
                            status = false;
                        }
                        break;
                    default:
                        if (value.toString().equals(discriminator.getDiscriminatorValue())) {
                            status = false;
                        }
                        break;
                    }
                }

                String discriminatorName = discriminator.getServiceDiscriminator().getDiscriminatorName();
                // Discriminators sharing a name are OR-ed together. For example, zone EQUAL_TO "A"
                // and zone EQUAL_TO "B" with zone "B" supplied gives false OR true, which is true.
                if (discriminatorValueStatus.get(discriminatorName) == null) {
                    discriminatorValueStatus.put(discriminatorName, new Boolean(status));
                } else {
                    discriminatorValueStatus.put(discriminatorName, discriminatorValueStatus.get(discriminatorName)
                            | status);
                }

            }

            // Results for different names are AND-ed, so the rule applies only if every
            // discriminator name ends up true.
            boolean returnStatus = true;

            for (Map.Entry<String, Boolean> entrySet : discriminatorValueStatus.entrySet()) {
                returnStatus &= entrySet.getValue();
            }
            return returnStatus;

        } else {
            return true; // No values to compare against: the rule applies.
        }

    }

    /**
     * Persists a mediation rule through the generic channel DAO and returns the saved instance.
     */
    @Transactional
    public MediationRule save(MediationRule mediationRule) {
        mediationRule = (MediationRule) channelDAO.saveGenericEntity(mediationRule);
        return mediationRule;
    }

    /**
     * Lists with default search parameters and no name filter, so paging and ordering are left to
     * the SearchParams defaults.
     */
    private List<Product> listProductsByServiceInstance(ServiceInstance serviceInstance, Revision revision) {
        Map<String, Object> conditions = new HashMap<String, Object>();
        SearchParams params = new SearchParams();
        return productDAO.listProductsForTheRevisionGiven(params, conditions, revision, serviceInstance, null);
    }

    /**
     * Uses the current revision for the channel, because revision name and date are both passed as
     * null.
     */
    @Transactional(readOnly = true)
    public Map<Object, Object> getCurrentUtilityChargesMap(Channel channel, CurrencyValue currency,
            String serviceInstanceUuid, List<ProductRevision> productRevisionList) {
        return getUtilityChargesMap(channel, currency, serviceInstanceUuid, productRevisionList, null, null);
    }

    /**
     * Builds a nested map, from service to service instance to product to its charge in the
     * currency. LinkedHashMaps keep insertion order at every level. Returns null instead of an
     * empty map when nothing matches.
     */
    @Transactional(readOnly = true)
    public Map<Object, Object> getUtilityChargesMap(Channel channel, CurrencyValue currency,
            String serviceInstanceUuid, List<ProductRevision> productRevisionList, String revision, Date revisionDate)
    {

        Map<Object, Object> retMap = new LinkedHashMap<Object, Object>();

        List<ServiceInstance> serviceInstances = new ArrayList<ServiceInstance>();
        ServiceInstance serviceInstance = null;
        // A blank UUID, or one that finds no instance, falls back to all cloud-type service
        // instances.
        if (StringUtils.isNotBlank(serviceInstanceUuid)) {
            serviceInstance = serviceInstanceDao.getInstanceByUUID(serviceInstanceUuid);
        }
        if (serviceInstance != null) {
            serviceInstances.add(serviceInstance);
        } else {
            // Only cloud type instances are supported
            serviceInstances = connectorManagementService.getCloudTypeServiceInstances();
        }

        // The revision is resolved once from the channel, revision name and date, and is then used
        // for every instance.
        Revision currentRevision = channelService.getRevision(channel, revision, revisionDate);
        for (ServiceInstance instance : serviceInstances) {
            boolean atleastOneProductExists = false;
            List<Product> products = listProductsByServiceInstance(instance, currentRevision);
            // creating a product charge map of product->charges
            Map<Product, ProductCharge> productChargeMap = new LinkedHashMap<Product, ProductCharge>();
            for (Product product : products) {
                // A product is kept if it is not removed, if it was removed without replacement,
                // or if it was replaced in a revision with a higher id than the current one. For
                // example, a product replaced in revision 12 is still shown when the current
                // revision is 10.
                if (product.getRemoved() == null || !product.getIsReplaced()
                        || product.getRemovedInRevision().getId() > currentRevision.getId()) {
                    ProductRevision productRevision = getProductRevision(product, currentRevision.getStartDate(),
                            channel);
                    if (productRevision == null) {
                        continue;
                    }
                    // When a list of product revisions is given, only products whose revision is
                    // in that list are kept.
                    if (productRevisionList != null && !productRevisionList.contains(productRevision)) {
                        continue;
                    }
                    List<ProductCharge> charges = productRevision.getProductCharges();
                    for (ProductCharge charge : charges) {
                        // Each matching charge overwrites the previous one for the same product,
                        // so the last charge in the currency wins.
                        if (charge.getCurrencyValue().equals(currency)) {
                            atleastOneProductExists = true;
                            productChargeMap.put(product, charge);
                        }
                    }
                }
            }
            if (atleastOneProductExists) {
                // Instances of the same service share one inner map. Each instance is added under
                // its service key.
                Map<Object, Object> retVal = (LinkedHashMap<Object, Object>) retMap.get(instance.getService());
                if (retVal == null) {
                    retVal = new LinkedHashMap<Object, Object>();
                }
                retVal.put(instance, productChargeMap);
                retMap.put(instance.getService(), retVal);
            }
        }
        // retMap is never null at this point; an empty result becomes null for callers.
        if (retMap != null && retMap.size() == 0) {
            retMap = null;
        }
        return retMap;
    }

    /**
     * The date is ignored. It delegates to the four-argument version, which always uses the
     * current channel revision.
     */
    @Deprecated
    @Transactional(readOnly = true)
    public List<ProductRevision> listProductRevisions(ServiceInstance serviceInstance,
            ServiceResourceType resourceType, Map<String, String> discriminators, User user, Date date) {
        return listProductRevisions(serviceInstance, resourceType, discriminators, user);
    }

    @Transactional(readOnly = true)
    public List<Category> getAllCategories() {
        return categoryDAO.findAllCategories();
    }

    @Transactional(readOnly = true)
    public Category getCategory(Long id) {
        return categoryDAO.find(id);
    }

    @Override
    public BigDecimal getConversionFactor(BigDecimal originalConversionFactor, boolean isMonthly) {
        BigDecimal conversionFactorToBeReturned = null;
        if (isMonthly) {
            // Monthly factors are scaled by the configured hours in a month. For example, 0.5 with
            // a setting of 720 gives 360. Non-monthly factors are returned unchanged.
            Integer HoursInMonths = configuration
                    .getIntValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_hoursIn_month);
            conversionFactorToBeReturned = originalConversionFactor.multiply(new BigDecimal(HoursInMonths));
        } else {
            conversionFactorToBeReturned = originalConversionFactor;
        }

        return conversionFactorToBeReturned;

    }

    /**
     * Same as the six-argument version with clearCache set to true, so the cache is cleared after
     * each single price change.
     */
    @Transactional
    public void updatePriceForProduct(Product product, Channel channel, CurrencyValue currencyValue, BigDecimal price,
            Revision futureRevision) {
        updatePriceForProduct(product, channel, currencyValue, price, futureRevision, true);

    }

    /**
     * Creates a product, its charges and its mediation rules from JSON in one transaction. Returns
     * null, without saving anything, when the code is already taken.
     */
    @Override
    @Transactional
    public Product createProduct(Product product, String serviceInstanceUUID, String categoryID,
            List<ProductCharge> productCharges, boolean ifReplacementProduct, BigDecimal conversionFactor,
            JSONArray mediationRules) {
        logger.debug("### createProduct method starting...(POST)");
        if (!isCodeUnique(product.getCode())) {
            logger.debug("### product code is NOT unique ");
            return null;
        }
        ServiceInstance serviceInstance = null;

        // A failed instance lookup is logged and leaves the product's service instance null.
        try {
            serviceInstance = connectorConfigurationManager.getInstance(serviceInstanceUUID);
        } catch (Exception e) {
            logger.error("Error in getting instance from service and instance uuids..", e);
        }
        product.setServiceInstance(serviceInstance);
        Category category = null;
        // A missing or non-numeric category ID is logged and leaves the category null rather than
        // stopping creation.
        try {
            category = getCategory(Long.parseLong(categoryID));
        } catch (Exception e) {
            logger.error("Error in getting category from category ID..", e);
        }
        product.setCategory(category);

        // Create the product charges
        Product createdProduct = save(product);
        // save must run first, because the charges reference the product's generated id.
        setChargesForTheProductCreated(createdProduct, productCharges, ifReplacementProduct);
        // Get the current reference price book revision if its a new product or the future revision if its a
        // replacement product
        Revision productRevision = null;
        // This picks the same revision that setChargesForTheProductCreated used for the product's
        // own charges: future for a replacement, the last listed revision otherwise.
        if (ifReplacementProduct) {
            productRevision = channelService.getFutureRevision(null);
        } else {
            List<Revision> allRPBRevisions = getAllRevisions(null);
            productRevision = allRPBRevisions.get(allRPBRevisions.size() - 1);
        }

        // Both maps are keyed by the id as a string, so they can be looked up directly with the id
        // strings found in the JSON.
        Map<String, ServiceUsageType> serviceUsgaeTypeIdMap = new HashMap<String, ServiceUsageType>();
        Map<String, ServiceDiscriminator> usageTypeDiscriminatorsMap = new HashMap<String, ServiceDiscriminator>();
        for (ServiceUsageType serviceUsageType : serviceInstance.getService().getServiceUsageTypes()) {
            serviceUsgaeTypeIdMap.put(serviceUsageType.getId().toString(), serviceUsageType);
            for (ServiceDiscriminator serviceDiscriminator : serviceInstance.getService()
                    .getServiceUsageTypeDiscriminator(serviceUsageType)) {
                usageTypeDiscriminatorsMap.put(serviceDiscriminator.getId().toString(), serviceDiscriminator);
            }
        }

        // Each element looks like
        // {"usageTypeId":"5","operator":"exclude","discriminatorVals":"[...]"}. A JSONException
        // skips only that rule; the loop continues with the next.
        for (int index = 0; index < mediationRules.length(); index++) {

            try {
                JSONObject mediationRuleJson = mediationRules.getJSONObject(index);
                String usageTypeId = mediationRuleJson.getString("usageTypeId");
                String operator = mediationRuleJson.getString("operator");
                // Each rule overwrites the product's discrete flag, so the last rule's usage type
                // decides it. The final save below persists it.
                createdProduct.setDiscrete((serviceUsgaeTypeIdMap.get(usageTypeId).getDiscrete()));
                MediationRule mediationRule = createMediationRule(createdProduct,
                        serviceUsgaeTypeIdMap.get(usageTypeId), serviceInstance, operator, conversionFactor, "",
                        productRevision);
                Set<MediationRuleDiscriminator> mediationRuleDiscriminators = new HashSet<MediationRuleDiscriminator>();
                if (mediationRuleJson.has("discriminatorVals")) {

                    // discriminatorVals holds a JSON array encoded as a string, so it is parsed a
                    // second time here.
                    JSONArray discVals = new JSONArray(mediationRuleJson.getString("discriminatorVals"));
                    for (int i = 0; i < discVals.length(); i++) {
                        JSONObject discVal = discVals.getJSONObject(i);
                        String discriminatorId = discVal.getString("discriminatorId");
                        String discriminatorValue = discVal.getString("discriminatorValue");
                        String discOperator = discVal.getString("operator");
                        String discValueName = discVal.getString("discriminatorValueName");
                        ServiceDiscriminator serviceDiscriminator = usageTypeDiscriminatorsMap
                                .get(discriminatorId);
                        MediationRuleDiscriminator mediationRuleDiscriminator = createMediationDiscriminator(
                                mediationRule, serviceDiscriminator, discriminatorValue, "", discOperator, discValueName);
                        mediationRuleDiscriminators.add(mediationRuleDiscriminator);
                    }
                }
                mediationRule.setMediationRuleDiscriminators(mediationRuleDiscriminators);
                save(mediationRule);
            } catch (JSONException e) {
                // Only the message is logged. Rules saved before the failing one stay in place.
                logger.error(e.getMessage());
            }
        }

        createdProduct = productDAO.save(createdProduct);
        channelService.clearCache(true, null, null);
        logger.debug("### createProduct method end");
        return createdProduct;

    }

    private MediationRule createMediationRule(Product product, ServiceUsageType serviceUsageType,
            ServiceInstance serviceInstance, String operator, BigDecimal conversionFactor, String comments,
            Revision revision) {
        MediationRule mediationRule = new MediationRule();
        mediationRule.setServiceUsageType(serviceUsageType);
        // Only "exclude", in any letter case, gives EXCLUDE. Null, empty or any other text gives
        // COMBINE.
        if (operator != null && operator.length() > 0 && operator.equalsIgnoreCase("exclude")) {
            mediationRule.setOperator(MediationRule.Operator.EXCLUDE);
        } else {
            mediationRule.setOperator(MediationRule.Operator.COMBINE);
        }
        String scaleName = product.getUom();
        ServiceUsageTypeUomScale targetScale = null;
        boolean isMonthly = false;
        // The monthly flag comes from the usage type's UOM scale whose name equals the product's
        // UOM. If none matches, the rule is not monthly.
        for (ServiceUsageTypeUomScale scale : serviceUsageType.getServiceUsageTypeUom().getServiceUsageTypeUomScale()) {
            if (scale.getName().equals(scaleName)) {
                targetScale = scale;
                break;
            }
        }
        if (targetScale != null) {
            isMonthly = targetScale.isMonthly();
        }
        mediationRule.setMonthly(isMonthly);

        mediationRule.setConversionFactor(conversionFactor);
        mediationRule.setServiceInstance(serviceInstance);
        mediationRule.setComments(comments);
        mediationRule.setProduct(product);
        mediationRule.setCreatedBy(this.actorService.getActor());
        mediationRule.setRevision(revision);
        return mediationRule;
    }

    private MediationRuleDiscriminator createMediationDiscriminator(MediationRule mediationRule,
            ServiceDiscriminator serviceDiscriminator, String discriminatorValue, String discriminatorAttributes,
            String operator, String discValueName) {
        MediationRuleDiscriminator mediationRuleDiscriminator = new MediationRuleDiscriminator();
        mediationRuleDiscriminator.setMediationRule(mediationRule);
        mediationRuleDiscriminator.setServiceDiscriminator(serviceDiscriminator);
        mediationRuleDiscriminator.setDiscriminatorValue(discriminatorValue);
        mediationRuleDiscriminator.setDiscriminatorAttributes(discriminatorAttributes);
        mediationRuleDiscriminator.setCreatedBy(this.actorService.getActor());
        mediationRuleDiscriminator.setDiscriminatorValueDisplayName(discValueName);
        // After trimming, "equals" in any letter case gives EQUAL_TO. Anything else, including
        // null, gives NOT_EQUAL_TO.
        if (operator != null && operator.length() > 0 && operator.trim().equalsIgnoreCase("equals")) {
            mediationRuleDiscriminator.setOperator(MediationRuleDiscriminator.Operator.EQUAL_TO);
        } else {
            mediationRuleDiscriminator.setOperator(MediationRuleDiscriminator.Operator.NOT_EQUAL_TO);
        }
        return mediationRuleDiscriminator;
    }

    /**
     * Stores an uploaded logo under the configured image root and records its relative path on the
     * product. If the root is blank, nothing is written and the product is returned unchanged and
     * unsaved.
     */
    @Transactional
    public Product editProductLogo(Product product, MultipartFile logoFile) {
        logger.debug("### edit product logo method starting...(POST)");
        String rootImageDir = config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_settings_images_uploadPath);
        String logoFileRelativePath;

        // The products directory and the per-product directory below it are created if they do not
        // exist yet.
        if (rootImageDir != null && !rootImageDir.trim().equals("")) {
            String productsDir = "products";
            File file = new File(FilenameUtils.concat(rootImageDir, productsDir));
            if (!file.exists()) {
                file.mkdirs();
            }

            String productsAbsoluteDir = FilenameUtils.concat(rootImageDir, productsDir);

            // For root "/data/img" and product 42, the file lands in /data/img/products/42. The
            // path stored on the product starts at "products".
            String relativeImageDir = FilenameUtils.concat(productsDir, product.getId().toString());

            File file1 = new File(FilenameUtils.concat(productsAbsoluteDir, product.getId().toString()));
            if (!file1.exists()) {
                file1.mkdir();
            }

            try {

                // An upload with a blank file name writes nothing, but the product is still
                // updated, which also clears the cache.
                if (!logoFile.getOriginalFilename().trim().equals("")) {
                    logoFileRelativePath = writeMultiPartFileToLocalFile(rootImageDir, relativeImageDir, logoFile);
                    product.setImagePath(logoFileRelativePath);
                }
                // Goes through updateProduct, so the price cache is cleared along with the merge.
                product = updateProduct(product);
            } catch (IOException e) {
                logger.debug("###IO Exception in writing custom image file");
                throw new FileUploadException("IO Exception in writing custom image file", e);
            }
        }
        return product;
    }

    private String writeMultiPartFileToLocalFile(String imageFolder, String relativeImageDir,
            MultipartFile multipartFile) throws IOException {

        // FilenameUtils.getName drops any directory part of the client's file name.
        // "C:\pics\logo.png" becomes "products/42/logo.png" relative to the root.
        String fileRelativePath = FilenameUtils.concat(relativeImageDir,
                FilenameUtils.getName(multipartFile.getOriginalFilename()));

        String logoFilelocalPath = FilenameUtils.concat(imageFolder, fileRelativePath);

        FileOutputStream outputStream = new FileOutputStream(logoFilelocalPath);
        InputStream inputStream = multipartFile.getInputStream();
        int len;
        byte[] buf = new byte[1024];
        // Copies the upload in 1024-byte chunks until read reports no more data. The relative path
        // is returned for storage on the product.
        while ((len = inputStream.read(buf)) > 0) {
            outputStream.write(buf, 0, len);
        }
        outputStream.close();
        inputStream.close();
        return fileRelativePath;

    }

    /**
     * Updates the category, then rebuilds each listed mediation rule's discriminator set from
     * JSON. Rules not listed are left as they are.
     */
    @Transactional
    public Product editProduct(Product product, String categoryID, JSONArray mediationRules) {
        logger.debug("### editProduct method starting...(POST)");
        Category category = null;
        try {
            category = getCategory(Long.parseLong(categoryID));
        } catch (Exception e) {
            logger.error("Error in getting category from category ID..", e);
        }
        // As in createProduct, a bad category ID is logged and clears the category.
        product.setCategory(category);

        product = updateProduct(product);

        ServiceInstance serviceInstance = product.getServiceInstance();

        // The product's existing service instance supplies the id-keyed lookup maps for new
        // discriminators.
        Map<String, ServiceUsageType> serviceUsgaeTypeIdMap = new HashMap<String, ServiceUsageType>();
        Map<String, ServiceDiscriminator> usageTyepDiscriminatorsMap = new HashMap<String, ServiceDiscriminator>();
        for (ServiceUsageType serviceUsageType : serviceInstance.getService().getServiceUsageTypes()) {
            serviceUsgaeTypeIdMap.put(serviceUsageType.getId().toString(), serviceUsageType);
            for (ServiceDiscriminator serviceUsageTypeDiscriminator : serviceInstance.getService()
                    .getServiceUsageTypeDiscriminator(serviceUsageType)) {
                usageTyepDiscriminatorsMap.put(serviceUsageTypeDiscriminator.getId().toString(),
                        serviceUsageTypeDiscriminator);
            }
        }

        for (int index = 0; index < mediationRules.length(); index++) {

            try {
                JSONObject mediationRuleJson = mediationRules.getJSONObject(index);
                // The rule is loaded by the id in "medRuleId". A non-numeric id throws
                // NumberFormatException, which the JSONException handler does not catch.
                Long mediationRuleId = Long.parseLong(mediationRuleJson.getString("medRuleId"));
                MediationRule mediationRule = findMediationRule(mediationRuleId);
                Set<MediationRuleDiscriminator> mediationRuleDiscriminators = new HashSet<MediationRuleDiscriminator>();
                if (mediationRuleJson.has("discriminatorVals")) {

                    JSONArray discVals = new JSONArray(mediationRuleJson.getString("discriminatorVals"));
                    for (int i = 0; i < discVals.length(); i++) {
                        JSONObject discVal = discVals.getJSONObject(i);
                        Long mediationDiscriminatorId = Long.parseLong(discVal.getString("discEntityId"));
                        MediationRuleDiscriminator mediationRuleDiscriminator = null;
                        // A "discEntityId" of -1 marks a new discriminator built from the JSON
                        // fields. Any other id reloads the stored discriminator unchanged.
                        if (mediationDiscriminatorId == -1) {
                            String discriminatorId = discVal.getString("discriminatorId");
                            String discriminatorValue = discVal.getString("discriminatorValue");
                            String discOperator = discVal.getString("operator");
                            String discValueName = discVal.getString("discriminatorValueName");
                            ServiceDiscriminator serviceDiscriminator = usageTyepDiscriminatorsMap
                                    .get(discriminatorId);
                            mediationRuleDiscriminator = createMediationDiscriminator(mediationRule,
                                    serviceDiscriminator, discriminatorValue, "", discOperator, discValueName);
                        } else {
                            mediationRuleDiscriminator = findMediationRuleDiscriminator(mediationDiscriminatorId);
                        }
                        mediationRuleDiscriminators.add(mediationRuleDiscriminator);
                    }
                }
                // The rule's discriminators are replaced by exactly those listed. Any stored
                // discriminator missing from the JSON drops out of the set.
                mediationRule.setMediationRuleDiscriminators(mediationRuleDiscriminators);
                save(mediationRule);
                Revision futureRevision = channelService.getFutureRevision(null);
                // The cache is cleared once for each successfully saved rule.
                clearReferencePriceBookCache(futureRevision);
            } catch (JSONException e) {
                logger.error(e.getMessage());
            }
        }
        return product;
    }

    /**
     * Sets one product's price in one currency in the future revision of the given channel, or of
     * the channel-less price book when channel is null.
     */
    @Override
    @Transactional
    public void updatePriceForProduct(Product product, Channel channel, CurrencyValue currencyValue, BigDecimal price,
            Revision futureRevision, boolean clearCache) {

        // if a currency value is not supported by a catalog then that catalog charges should not be enabled for that
        // catalog.
        if ((channel != null)
                && (!channel.getCatalog().getSupportedCurrencyValuesByOrder().contains(currencyValue))) {
            // A channel whose catalog does not support the currency gets no charge, and the method
            // returns without clearing any cache.
            return;
        }
        Catalog catalog = null;
        if (channel != null) {
            catalog = channel.getCatalog();
        }
        List<ProductCharge> productCharges = new ArrayList<ProductCharge>();
        boolean newEntryReuired = true;
        // Existing charges come from the product's revision in the future channel revision. If
        // either is missing, the list stays empty and a new charge is always created.
        ChannelRevision channelRevision = channelService.getFutureChannelRevision(channel, false);
        if (channelRevision != null && channelRevision.getProductRevisionsMap().get(product) != null) {
            productCharges = channelRevision.getProductRevisionsMap().get(product)
                    .getProductCharges();
        }
        // Only the first charge in the currency is examined. An equal price means nothing to do. A
        // different price on a charge already in futureRevision is updated in place. A different
        // price from an older revision leaves that charge and adds a new one.
        for (ProductCharge charge : productCharges) {
            if (charge.getCurrencyValue().equals(currencyValue)) {
                // BigDecimal.equals also compares scale, so 10.0 and 10.00 count as different
                // prices and lead to an update or a new charge.
                if (charge.getPrice().equals(price)) {
                    newEntryReuired = false;
                } else if (charge.getRevision().equals(futureRevision)) {
                    charge.setPrice(price);
                    charge.setUpdatedBy(actorService.getActor());
                    charge.setUpdatedAt(dateTimeService.getCurrentDate());
                    channelDAO.saveGenericEntity(charge);
                    newEntryReuired = false;
                }
                break;
            }

        }
        // For example, a price of 12 replacing 10 from the current revision creates a new charge
        // dated in futureRevision, and the old charge stays for the current revision.
        if (newEntryReuired) {
            ProductCharge productCharge = new ProductCharge(product, currencyValue, catalog, price,
                    actorService.getActor(), actorService.getActor(), futureRevision);
            channelDAO.saveGenericEntity(productCharge);

        }

        // Batch callers pass false and clear once themselves. A channel is cleared only when a
        // future revision exists to supply the date.
        if (clearCache) {
            if (channel == null) {
                clearReferencePriceBookCache(null);
            } else if (futureRevision != null) {
                channelService.clearCache(false, channel, futureRevision.getStartDate());
            }
        }

    }

    /**
     * Applies a list of price changes to the channel's future revision and clears its cache once.
     * Nothing happens when there is no future revision or the list is null or empty.
     */
    @Transactional
    public void updatePricesForProducts(List<ProductCharge> productCharges, Channel channel) {
        Revision futureRevision = channelService.getFutureRevision(channel);
        if (futureRevision != null && CollectionUtils.isNotEmpty(productCharges)) {
            for (ProductCharge productCharge : productCharges) {
                // Charges missing a product, currency or price are skipped silently.
                if (productCharge.getProduct() != null && productCharge.getCurrencyValue() != null
                        && productCharge.getPrice() != null) {
                    updatePriceForProduct(productCharge.getProduct(), channel, productCharge.getCurrencyValue(),
                            productCharge.getPrice(), futureRevision, false);
                }
            }
            // A null channel clears the channel-less future cache; otherwise only this channel's
            // entries for the future start date are cleared.
            if (channel == null) {
                clearReferencePriceBookCache(null);
            } else {
                channelService.clearCache(false, channel, futureRevision.getStartDate());
            }
        }
    }
}
