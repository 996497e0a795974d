/*
 * Declares the operations on products: lookup by id or code, paged listing and counting, creation
 * and editing, price updates per channel and currency, and the mediation rules attached to a
 * product. Most listings and lookups are scoped by a Revision, a Date or a Catalog, so that a
 * product resolves to the ProductRevision or ProductCharge list in force at that point. Planning
 * works on maps from Product to its charge list. planCharges and editPlannedCharges each take a
 * current or planned map and a new map, together with a future Revision.
 */
package com.galvedex.service;

import com.galvedex.model.Catalog;
import com.galvedex.model.Category;
import com.galvedex.model.Channel;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.EntityBase;
import com.galvedex.model.MediationRule;
import com.galvedex.model.MediationRuleDiscriminator;
import com.galvedex.model.Product;
import com.galvedex.model.ProductCharge;
import com.galvedex.model.ProductRevision;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceResourceType;
import com.galvedex.model.ServiceUsageType;
import com.galvedex.model.User;
import org.codehaus.jettison.json.JSONArray;
import org.springframework.web.multipart.MultipartFile;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Products, their charges, mediation rules and revisions.
 */
public interface ProductService {

    List<Product> listProductsByServiceInstance(ServiceInstance serviceInstance, Integer page, Integer perPage);

    Product locateProductById(String ID);

    /**
     * Unlike locateProductById, this form adds an includeDeleted flag.
     */
    Product locateProduct(String ID, boolean includeDeleted);

    Product locateProductByCode(String code);

    boolean isCodeUnique(String code);

    List<ProductCharge> getEffectiveProductUtilityCharges(Catalog catalog, CurrencyValue currency, Date date);

    List<Revision> getAllRevisions(Catalog catalog);

    Map<ServiceUsageType, List<Product>> getProductsByUsageType(Revision revision, ServiceInstance serviceInstance);

    ProductRevision getProductRevision(Product product, Date date, Channel channel);

    /**
     * Takes the original factor and an isMonthly flag and returns a BigDecimal, the type
     * createProduct accepts as conversionFactor.
     */
    BigDecimal getConversionFactor(BigDecimal originalConversionFactor, boolean isMonthly);

    /**
     * Mediation rules arrive here as a JSONArray, while the two-argument createProduct takes a Set
     * of MediationRule and returns nothing.
     */
    Product createProduct(Product product, String serviceInstanceUUID, String categoryID,
            List<ProductCharge> productCharges, boolean ifReplacementProduct, BigDecimal conversionFactor,
            JSONArray mediationRules);

    /**
     * The clearCache flag exists only in this overload; the five-argument updatePriceForProduct
     * further down omits it.
     */
    void updatePriceForProduct(Product product, Channel channel, CurrencyValue currencyValue, BigDecimal price,
            Revision futureRevision, boolean clearCache);

    List<Product> listProducts(Revision revision);

    List<Product> listProducts(Integer page, Integer perPage, Revision revision);

    List<Product> listProducts(String prodNamePattern, Integer page, Integer perPage, Revision revision);

    Product save(Product product);

    Product updateProduct(Product product);

    void updateProductsSortOrder(String[] productIdList);

    boolean removeProductById(String ID, boolean isReplaced);

    <T extends EntityBase> T locateObjectById(Class<T> klass, String typeId);

    int getProductsCount();

    int getProductsCount(String prodNamePattern);

    /**
     * Three overloads follow. This one gives all charges for a channel as a list, the next gives
     * one charge for a channel and currency, and the anonymous variant takes the same arguments as
     * the second.
     */
    List<ProductCharge> getProductChannelCharges(Product product, Channel channel, Date date);

    ProductCharge getProductChannelCharges(Product product, Channel channel, CurrencyValue currencyValue, Date date);

    ProductCharge getProductChannelChargesAnonymously(Product product, Channel channel, CurrencyValue currencyValue, Date date);

    List<ProductCharge> getProductCharges(Product product, Date date);

    Date hasPlanndedProductRevisions();

    List<Revision> getReferencePriceBookHistoryRevisions();

    void planCharges(Map<Product, List<ProductCharge>> currentProductChargesMap, Map<Product, List<ProductCharge>> newProductChargesMap, Revision futureRevision);

    void editPlannedCharges(Map<Product, List<ProductCharge>> plannedChargesMap, Map<Product, List<ProductCharge>> newProductChargesMap, Revision futureRevision);

    List<Date> getHistoryDates(Catalog catalog);

    /**
     * This setter and editReferencePriceBookFutureRevisionDate take the same Date, while
     * removePlannedChargesDate takes no argument.
     */
    void setReferencePriceBookFutureRevisionDate(Date startDate);

    void editReferencePriceBookFutureRevisionDate(Date startDate);

    void removePlannedChargesDate();

    Revision getCurrentRevision(Catalog catalog);

    boolean doesReferencePriceBookHaveHistoricalRevisions();

    List<ProductCharge> getCatalogPlannedChargesForAllProducts(Catalog catalog);

    void createProduct(Product product, Set<MediationRule> mediationStrategyRules);

    Map<ServiceUsageType, List<Product>> getProductsByUsageType(Revision revision);

    List<ProductRevision> listProductRevisions(ServiceInstance serviceInstance, ServiceResourceType serviceResourceType, Map<String, String> discriminators, User user);

    MediationRule findMediationRule(Long id);

    ProductCharge saveProductCharge(ProductCharge charge);

    MediationRuleDiscriminator findMediationRuleDiscriminator(Long id);

    MediationRule save(MediationRule mediationRule);

    /**
     * Returns an untyped Map of Object to Object; getUtilityChargesMap takes the same arguments
     * plus a revision given as a String and a revisionDate.
     */
    Map<Object, Object> getCurrentUtilityChargesMap(Channel channel, CurrencyValue currency, String serviceInstanceUuid, List<ProductRevision> productRevisionList);

    Map<Object, Object> getUtilityChargesMap(Channel channel, CurrencyValue currency, String serviceInstanceUuid, List<ProductRevision> productRevisionList, String revision, Date revisionDate);

    List<ProductRevision> listProductRevisions(ServiceInstance serviceInstance, ServiceResourceType resourceType, Map<String, String> discriminators, User user, Date date);

    List<Category> getAllCategories();

    Category getCategory(Long id);

    void updatePriceForProduct(Product product, Channel channel, CurrencyValue currencyValue, BigDecimal price, Revision futureRevision);

    /**
     * Takes the logo as a Spring MultipartFile and returns the product.
     */
    Product editProductLogo(Product product, MultipartFile logoFile);

    /**
     * As in createProduct, the category comes as an id string and the mediation rules as a
     * JSONArray.
     */
    Product editProduct(Product product, String categoryID, JSONArray mediationRules);

    void updatePricesForProducts(List<ProductCharge> productCharges, Channel channel);
}
