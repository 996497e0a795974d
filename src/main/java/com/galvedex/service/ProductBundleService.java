/*
 * Declares the operations on product bundles: lookup by id, code and name, listing and counting,
 * creation and update, and the rate card charges, entitlements and provisioning constraints tied
 * to a bundle. Many lookups take a Date, and some also a Channel, Catalog or Tenant, so that a
 * bundle resolves to the ProductBundleRevision or charge list in force at that point. Charge maps
 * are keyed by ProductBundle and then by RateCardComponent. The same nested shape passes between
 * the get, plan and edit methods for current and planned charges. Paged listings take Integer page
 * and perPage.
 */
package com.galvedex.service;

import com.galvedex.model.Catalog;
import com.galvedex.model.CatalogProductBundle;
import com.galvedex.model.Channel;
import com.galvedex.model.ChargeRecurrenceFrequency;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.Entitlement;
import com.galvedex.model.Product;
import com.galvedex.model.ProductBundle;
import com.galvedex.model.ProductBundleRevision;
import com.galvedex.model.ProductRevision;
import com.galvedex.model.ProvisioningConstraint.AssociationType;
import com.galvedex.model.ProvisioningConstraint;
import com.galvedex.model.RateCard;
import com.galvedex.model.RateCardCharge;
import com.galvedex.model.RateCardComponent;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceResourceType;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.service.exceptions.NoSuchProductBundleException;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Product bundles, their entitlements, constraints and rate card charges.
 */
public interface ProductBundleService {

    /**
     * Takes the id as a String, while getProductBundleById takes a Long.
     */
    ProductBundle locateProductBundleById(String ID);

    /**
     * Gives the charges of one bundle in one catalog and currency as of a date, as a flat list
     * rather than the component-keyed map that getProductBundleChargesForTheCatalogAndDateGiven
     * returns.
     */
    List<RateCardCharge> findProductBundleCharge(Catalog catalog, ProductBundle bundle, CurrencyValue currencyValue,
            Date date);

    /**
     * Gives the entitlement of one product as seen by a user on effDate, returned as a double
     * rather than the int included units that saveEntitlement takes.
     */
    double getEffectiveEntitlementByProduct(User user, Product product, Date effDate);

    /**
     * Resolves the bundle revision by date and channel; getCurrentProductBundleRevisionForTenant
     * resolves it by tenant instead.
     */
    ProductBundleRevision getProductBundleRevision(ProductBundle productBundle, Date date, Channel channel);

    /**
     * In this overload a list of constraints is checked against one value per discriminator key,
     * while the form taking a ProductBundleRevision checks against a set of values per key.
     */
    boolean isValidBundleForGivenDiscriminators(List<ProvisioningConstraint> provisioningConstraints,
            Map<String, String> serviceDiscriminatorMap);

    /**
     * Checks a bundle against a tenant, user and resource type and returns a boolean, with no
     * exception declared.
     */
    boolean validateBundleBusinessConstraints(ProductBundle productBundle, Tenant tenant, User user,
            ServiceResourceType resourceType);

    ProductBundleRevision getCurrentProductBundleRevisionForTenant(ProductBundle productBundle, Tenant tenant);

    /**
     * The clearCache flag exists only in this overload; the six-argument updatePriceForBundle
     * further down has the same parameters without it.
     */
    void updatePriceForBundle(ProductBundle productBundle, Channel channel, CurrencyValue currencyValue,
            BigDecimal rateCardCharge, Revision revision, boolean isRecurring, boolean clearCache);

    ProductBundle updateProductBundle(ProductBundle productBundle, boolean isPublishChange);

    /**
     * Takes the ids as a String array, the same shape as updateProductsSortOrder in
     * ProductService.
     */
    void updateProductBundleSortOrder(String[] productIdList);

    /**
     * Returns a boolean and declares no exception.
     */
    boolean removeProductBundleById(String ID);

    Catalog getCatalog(Long Id);

    /**
     * isVmBundle is a Boolean, so it may be null as well as true or false; page and perPage are
     * Integer like the other paged listings.
     */
    List<ProductBundleRevision> listProductBundlesByCatalog(Catalog catalog, Boolean isVmBundle, Integer page, Integer perPage, Date date);

    RateCard save(RateCard rateCard);

    ProductBundle getProductBundleById(Long bundleId);

    /**
     * Removes an entitlement by its id and returns a Product, not the Entitlement.
     */
    Product deleteEntitlement(String entitlementId);

    /**
     * Takes only an entitlement id and an int count of included units, whereas createEntitlement
     * and save(Entitlement) take a whole Entitlement.
     */
    Entitlement saveEntitlement(String entitlementId, int includedUnits);

    Entitlement createEntitlement(Entitlement entitlement);

    /**
     * This is the only bundle lookup that declares NoSuchProductBundleException;
     * findProductBundleByCode and locateProductBundleByCode declare none.
     */
    ProductBundle locateProductBundleByName(String bundleName) throws NoSuchProductBundleException;

    ProductBundle findProductBundleByCode(String code);

    ChargeRecurrenceFrequency getChargeRecurrencyFrequencyByName(String name);

    List<ChargeRecurrenceFrequency> getChargeRecurrenceFrequencyList();

    List<ProductBundle> listProductBundles(Integer page, Integer perPage);

    /**
     * Pages like the two-argument form and adds a name pattern; getBundlesCount takes no pattern.
     */
    List<ProductBundle> listProductBundles(Integer page, Integer perPage, String bundleNamePattern);

    int getBundlesCount();

    ProductBundle createBundle(ProductBundle bundle);

    /**
     * On top of the bundle, this form takes the charge frequency by name, the resource type and
     * service instance by id string, the provisioning constraints, and the one-time and recurring
     * charges as two separate lists; the single-argument createBundle takes only the bundle.
     */
    ProductBundle createBundle(ProductBundle bundle, String chargeFrequencyName, String serviceResourceTypeId, String serviceInstanceUUID, List<ProvisioningConstraint> provisioningConstraints, List<RateCardCharge> oneTimeCharges, List<RateCardCharge> recurringCharges);

    List<RateCardCharge> getCatalogProductBundlePlannedCharges(Catalog catalog, ProductBundle bundle);

    /**
     * Returns bundles mapped to their charges grouped by rate card component as of the date;
     * getPlannedChargesForAllBundles returns the same shape for planned charges.
     */
    Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> getChargesForAllBundles(Date date);

    Map<RateCardComponent, List<RateCardCharge>> getReferencePriceBookBundleCharges(ProductBundle bundle, Date date);

    ProductBundle locateProductBundleByCode(String code);

    List<Revision> getProductBundleChargeRevisionsHistory(ProductBundle productBundle, Integer page, Integer perPage);

    void addBundleRateCardComponentsCharge(ProductBundle bundle, Map<RateCardComponent, List<RateCardCharge>> rateCardcomponentChargesMap);

    Map<RateCardComponent, List<RateCardCharge>> getProductBundleChargesForTheCatalogAndDateGiven(Catalog catalog, ProductBundle bundle, Date date);

    /**
     * Takes the current and the new charge maps, both keyed by bundle and then component, plus a
     * start date; editPlannedProductBundleCharges takes the same pair of maps with a Revision in
     * place of the date.
     */
    void planProductBundleCharges(Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> currentBundleChargesMap, Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> newBundleChargesMap, Date startDate);

    /**
     * Returns a Date rather than a boolean, in the same form as hasPlanndedProductRevisions in
     * ProductService.
     */
    Date hasPlanndedBundleRevisions();

    Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> getPlannedChargesForAllBundles(Date date);

    Map<RateCardComponent, List<RateCardCharge>> getReferencePriceBookPlannedBundleCharges(ProductBundle bundle, Date date);

    void editPlannedProductBundleCharges(Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> plannedBundleChargesMap, Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> newBundleChargesMap, Revision futureRevision);

    CatalogProductBundle getCatalogProductBundle(Catalog catalog, ProductBundle bundle);

    List<Date> getEntitlementsHistoryDates(ProductBundle bundle);

    /**
     * This six-argument form is one of three getProductBundleRevisions overloads. The ten-argument
     * overload adds channel, currency, revision and a Boolean includeFutureBundle. The third
     * resolves by tenant and date instead of by user and locale.
     */
    List<ProductBundleRevision> getProductBundleRevisions(ServiceInstance serviceInstance, ServiceResourceType serviceResourceType, Map<String, Set<String>> serviceDiscriminatorMap, Map<String, Set<String>> filterDiscriminatorMap, User user, Locale locale);

    List<ProductBundleRevision> getProductBundleRevisions(ServiceInstance serviceInstance, ServiceResourceType serviceResourceType, Map<String, Set<String>> serviceDiscriminatorMap, Map<String, Set<String>> filterDiscriminatorMap, User user, Locale locale, Channel channel, CurrencyValue currency, Revision revision, Boolean includeFutureBundle);

    boolean isValidBundleForGivenDiscriminators(ProductBundleRevision bundleRevision, Map<String, Set<String>> serviceDiscriminatorMap);

    RateCardCharge saveRateCardCharge(RateCardCharge rateCardCharge);

    ProvisioningConstraint save(ProvisioningConstraint provisioningConstraint);

    Entitlement save(Entitlement entitlement);

    ProvisioningConstraint findProvisioningConstraint(String id);

    List<ProductBundleRevision> getProductBundleRevisions(ServiceInstance serviceInstance, ServiceResourceType serviceResourceType, Map<String, Set<String>> serviceDiscriminatorMap, Tenant tenant, Date date);

    /**
     * Returns a single ProductBundleRevision for a service instance and locale, unlike the lists
     * that the getProductBundleRevisions overloads return.
     */
    ProductBundleRevision getUtilityBundle(ServiceInstance serviceInstance, Locale locale);

    void addBundleToChannel(Channel channel, ProductBundle productBundle);

    /**
     * List form of addBundleToChannel, for several bundles on one channel.
     */
    void addBundlesToChannel(Channel channel, List<ProductBundle> productBundles);

    void updatePriceForBundle(ProductBundle productBundle, Channel channel, CurrencyValue currencyValue, BigDecimal rateCardCharge, Revision revision, boolean isRecurring);

    /**
     * Takes the same parameters as the ten-argument getProductBundleRevisions except revision and
     * includeFutureBundle.
     */
    List<ProductBundleRevision> listAnonymousProductBundleRevisions(ServiceInstance serviceInstance, ServiceResourceType serviceResourceType, Map<String, Set<String>> serviceDiscriminatorMap, Map<String, Set<String>> filterDiscriminatorMap, User user, Locale locale, Channel channel, CurrencyValue currency);

    /**
     * The constraint is named by id and described by an AssociationType plus a component name,
     * value and value name, all given as Strings.
     */
    void updateProvisioningConstraints(ProductBundle productBundle, String provisionConstraintId, AssociationType associationType, String componentName, String componentValue, String componentValueName);

    /**
     * Takes both the constraint objects and a list of constraint ids, together with the bundle
     * they belong to.
     */
    void removeProvisioningConstraints(List<ProvisioningConstraint> provisioningConstraints, List<String> provisioningConstraintsIdList, ProductBundle productBundle);

    /**
     * Takes the service instance uuid and resource type as Strings and returns subscriptions
     * mapped to their bundle revisions for the effective tenant and user.
     */
    Map<Subscription, ProductBundleRevision> getSubscriptionProductBundleRevisionByServiceInstance(String serviceInstaceUuid, String resourceType, Tenant effectiveTenant, User effectiveUser);

    List<Product> getAllowedProductsForEntitlementsInProductBundle(ProductBundle productBundle, Date date, Channel channel);

    List<Entitlement> listEntitlements(ProductBundle productBundle, Date date, Channel channel, Integer currentPage, Integer perPage);

    boolean isUnlimitedAllowInProductBundle(ProductBundle productBundle, ProductRevision productRevision);
}
