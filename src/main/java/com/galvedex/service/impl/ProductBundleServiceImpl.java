/*
 * Manages product bundles, their rate cards and charges, entitlements and provisioning
 * constraints, with every versioned change kept under a revision supplied by channelService. Reads
 * resolve a channel revision for a date or revision and then look the bundle up in that revision's
 * bundle map. Pending edits go into the future revision: a record already in it is changed in
 * place, while a record from an earlier revision is shadowed by a new one, and a removal is a copy
 * flagged with removedBy. Most writes stamp the current actor and then clear the price book cache,
 * either through clearReferencePriceBookCache or directly through channelService.clearCache.
 * Entitlement totals combine account statements, posted invoices and billable subscriptions,
 * prorating continuous products. Bundle visibility is filtered by trial eligibility, resource
 * type, discriminators and business constraints that count a tenant's or user's subscriptions.
 */
package com.galvedex.service.impl;

import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.model.Catalog;
import com.galvedex.model.CatalogProductBundle;
import com.galvedex.model.Channel;
import com.galvedex.model.ChannelRevision;
import com.galvedex.model.ChargeRecurrenceFrequency;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.Entitlement;
import com.galvedex.model.Invoice;
import com.galvedex.model.Invoice.InvoiceState;
import com.galvedex.model.MediationRule;
import com.galvedex.model.Product;
import com.galvedex.model.ProductBundle;
import com.galvedex.model.ProductBundleRevision;
import com.galvedex.model.ProductRevision;
import com.galvedex.model.ProvisioningConstraint;
import com.galvedex.model.ProvisioningConstraint.AssociationType;
import com.galvedex.model.RateCard;
import com.galvedex.model.RateCardCharge;
import com.galvedex.model.RateCardComponent;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceFilter;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceResourceType;
import com.galvedex.model.ServiceResourceType.ResourceConstraint;
import com.galvedex.model.ServiceResourceTypeGeneratedUsage;
import com.galvedex.model.ServiceResourceTypeGroupComponent;
import com.galvedex.model.Subscription;
import com.galvedex.model.Subscription.State;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantHandle;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.persistence.CatalogDAO;
import com.galvedex.persistence.CatalogProductBundleDAO;
import com.galvedex.persistence.ChannelDAO;
import com.galvedex.persistence.ChargeRecurrenceFrequencyDAO;
import com.galvedex.persistence.EntitlementDAO;
import com.galvedex.persistence.ProductBundleDAO;
import com.galvedex.persistence.RateCardDAO;
import com.galvedex.persistence.RevisionDAO;
import com.galvedex.persistence.SubscriptionDAO;
import com.galvedex.persistence.billing.InvoiceDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.Configuration.Names;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.portal.config.SearchParams.Order;
import com.galvedex.service.ChannelService;
import com.galvedex.service.CurrencyValueService;
import com.galvedex.service.DateTimeService;
import com.galvedex.service.ProductBundleService;
import com.galvedex.service.ProductService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.galvedex.service.UserService.Handle;
import com.galvedex.service.billing.BillingService;
import com.galvedex.service.exceptions.NoSuchProductBundleException;
import com.galvedex.service.exceptions.UnlimitedEntitlementNotAllowedException;
import com.galvedex.utils.DateUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class implements the <code>ProductBundleService</code> interface. It will
 * include the necessary services to work with a productBundles and their rate cards.
 */
@Service("productBundleService")
public class ProductBundleServiceImpl extends AbstractService implements ProductBundleService {

    /**
     * Logger. *
     */
    private static Logger logger = Logger.getLogger(ProductBundleServiceImpl.class);

    /**
     * Tenant Service. *
     */
    @Autowired
    private TenantService tenantService;

    /**
     * Product Service. *
     */
    @Autowired
    private ProductService productService;

    /**
     * productBundle DAO.
     */
    @Autowired
    private ProductBundleDAO productBundleDAO;

    /**
     * rateCard DAO.
     */
    @Autowired
    private RateCardDAO rateCardDAO;

    /**
     * entitlement DAO.
     */
    @Autowired
    private EntitlementDAO entitlementDAO;

    /**
     * catalog DAO.
     */
    @Autowired
    private CatalogDAO catalogDAO;

    /**
     * channel DAO.
     */
    @Autowired
    private ChannelDAO channelDAO;

    /**
     * subscription DAO.
     */
    @Autowired
    private SubscriptionDAO subscriptionDAO;

    /**
     * subscription Service.
     */
    @Autowired
    private SubscriptionService subscriptionService;

    /**
     * currencyValue Service.
     */
    @Autowired
    private CurrencyValueService currencyValueService;

    /**
     * chargeRecurrenceFrequencyDAO.
     */
    @Autowired
    private ChargeRecurrenceFrequencyDAO chargeRecurrenceFrequencyDAO;

    /**
     * revision DAO.
     */
    @Autowired
    private RevisionDAO revisionDAO;

    /**
     * catalogProductBundle DAO.
     */
    @Autowired
    private CatalogProductBundleDAO catalogProductBundleDAO;

    /**
     * Channel Service.
     */
    @Autowired
    private ChannelService channelService;
    /**
     * Billing service for accessing account statements.
     */
    @Resource(name = "billingAdminService")
    private BillingService billingService;
    /**
     * Connector config manager.
     */
    @Autowired
    private com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager connectorConfigurationManager;
    /**
     * Constant to reresent a non-vm bundle.
     */
    public static final String SERVICE_BUNDLE_ACRONYM = "sb";

    /**
     * Resource bundle messages.
     */
    @Resource(name = "messageSource")
    private MessageSource messageSource;
    /**
     * Supplies the charge rounding mode name and the public catalog display flag.
     */
    @Autowired
    private Configuration config;
    /**
     * Used only to find a subscription's most recent posted invoice when choosing which revision's
     * entitlements apply.
     */
    @Autowired
    private InvoiceDAO invoiceDAO;
    /**
     * Supplies the updatedAt timestamp written on every saved or edited rate card charge.
     */
    @Autowired
    private DateTimeService dateTimeService;
    /**
     * Supplies the portal system user, which starts out valid in the business constraint check.
     */
    @Autowired
    private UserService userService;

    /** 
     * Clear the Cache for ReferencePriceBook
     */

    private void clearReferencePriceBookCache(Revision futureRevision) {
        // A null argument means look up the future revision for a null channel; the cache for a
        // null channel is cleared from that revision's start date with the flag false, and nothing
        // is cleared when no future revision exists.
        if(futureRevision == null)
            futureRevision = channelService.getFutureRevision(null); 
        if(futureRevision != null)
            channelService.clearCache(false, null, futureRevision.getStartDate());
    }

    /**
     * Any exception from the lookup is logged and swallowed, so a missing or failing id yields
     * null and callers must be ready for it.
     */
    @Override
    @Transactional
    public ProductBundle locateProductBundleById(String ID) {
        ProductBundle productBundle = null;
        try {
            productBundle = productBundleDAO.find(ID);
        } catch (Exception e) {
            logger.debug("Failed to locate the ProductBundle for ID: " + ID);
            logger.error(e);
        }
        return productBundle;
    }
    @Transactional
    public ProductBundle updateProductBundle(ProductBundle productBundle, boolean isPublishChange) {
        // Unlike the other writes, this clears with the flag true and no channel or date, and it
        // clears before the merge instead of after it.
        channelService.clearCache(true, null, null); // clear the ReferencePrice Book cache
        return productBundleDAO.merge(productBundle);
    }
    @Transactional
    public void updateProductBundleSortOrder(String[] productIdList) {
        // Sort order is one-based and follows array position: ids {"7","3"} give bundle 7 order 1
        // and bundle 3 order 2. Each id must resolve to an existing bundle, because the located
        // bundle is used without a null check.
        for (int i = 0; i < productIdList.length; i++) {
            String productId = productIdList[i];
            ProductBundle productBundle = locateProductBundleById(productId);
            productBundle.setSortOrder(i + 1);
            productBundleDAO.merge(productBundle);
        }
        // The cache is cleared once after all merges, not once per bundle.
        channelService.clearCache(true, null, null); // clear the ReferencePrice Book cache
    }
    @Transactional
    public boolean removeProductBundleById(String ID) {
        // Soft delete: the row stays, with a removal date and actor, and its code is rewritten as
        // "_PB_" + id + "_" + old code, so the bundle no longer holds its original code value.
        try {
            ProductBundle productBundle = locateProductBundleById(ID);
            productBundle.setRemoved(new Date());
            productBundle.setRemovedBy(actorService.getActor());
            StringBuilder productBundleCode = new StringBuilder("_PB_");
            productBundleCode.append(productBundle.getId());
            productBundleCode.append("_");
            productBundleCode.append(productBundle.getCode());
            // Codes longer than 64 characters are cut to their first 63; for example a
            // 70-character result is stored as 63 characters, while one of exactly 64 is kept
            // whole.
            if (productBundleCode.toString().length() > 64) {
                productBundle.setCode(productBundleCode.toString().substring(0, 63));
            } else {
                productBundle.setCode(productBundleCode.toString());
            }
            productBundleDAO.merge(productBundle);
            clearReferencePriceBookCache(null);
            return true;
        } catch (Exception e) {
            logger.error("Failed to delete productBundle");
            return false;
        }
    }

    /**
     * Returns the bundle's charges in one currency as of a date, using the catalog's channel or a
     * null channel when no catalog is given.
     */
    @Deprecated
    @Override
    @Transactional(readOnly = true)
    public List<RateCardCharge> findProductBundleCharge(Catalog catalog, ProductBundle bundle, CurrencyValue currencyValue,
            Date date) {
        Channel channel = null;
        if (catalog != null) {
            channel = catalog.getChannel();
        }
        ProductBundleRevision productBundleRevision = getProductBundleRevision(bundle, date, channel);
        List<RateCardCharge> currencyCharges = new ArrayList<RateCardCharge>();
        // A null bundle revision, meaning the bundle is absent from the channel revision found for
        // the date, yields an empty list.
        if (productBundleRevision == null) {
            return currencyCharges;
        }
        List<RateCardCharge> rateCardCharges = productBundleRevision.getRateCardCharges();
        for (RateCardCharge charge : rateCardCharges) {
            // Currency match is by equals on CurrencyValue; charges in every other currency are
            // dropped.
            if (charge.getCurrencyValue().equals(currencyValue)) {
                currencyCharges.add(charge);
            }
        }
        return currencyCharges;
    }
    @Transactional(readOnly = true)
    public Catalog getCatalog(Long Id) {
        return catalogDAO.find(Id);
    }
    /**
     * The catalog must be non-null since its channel is read at once; an empty list comes back
     * when the channel has no revision for the date.
     */
    @Transactional
    public List<ProductBundleRevision> listProductBundlesByCatalog(Catalog catalog, Boolean isVmBundle, Integer page,
            Integer perPage, Date date) {
        List<ProductBundleRevision> productBundlesList = new ArrayList<ProductBundleRevision>();
        ChannelRevision channelRevision = channelService.getChannelRevision(catalog.getChannel(), date, false);
        if (channelRevision == null) {
            return productBundlesList;
        }
        List<ProductBundleRevision> productBundleRevisions = channelRevision.getProductBundleRevisions();
        int count = 0;
        LOOP: for (ProductBundleRevision productBundleRevision : productBundleRevisions) {
            ProductBundle productBundle = productBundleRevision.getProductBundle();
            // skip the bundle which is soft deleted
            if (productBundle.getRemoved() != null) {
                continue;
            }
            // Bundles with no resource type are included unless isVmBundle is Boolean.TRUE; a null
            // or FALSE flag keeps them, and they never advance the count.
            if (productBundle.getResourceType() == null) {
                if (Boolean.TRUE.equals(isVmBundle)) {
                    continue LOOP;
                } else {
                    productBundlesList.add(productBundleRevision);
                }
            } else {
                // Bundles with a resource type are always added; paging is checked only when page
                // and perPage are both non-null and non-zero.
                productBundlesList.add(productBundleRevision);
                if (page == null || perPage == null || page == 0 || perPage == 0) {
                    continue LOOP;
                } else {
                    // The list is not trimmed to the page's start, it only stops growing. Trace
                    // with page 1, perPage 3 and only typed bundles: toStartFrom is 0, the third
                    // addition makes the size 3 equal perPage, and the loop breaks with three
                    // entries.
                    int toStartFrom = ((page - 1) * perPage);
                    if (count >= toStartFrom && (productBundlesList.size() == perPage || count == productBundlesList.size())) {
                        break;
                    }
                }
                count++;
            }
        }
        return productBundlesList;
    }
    /**
     * Both creator and updater are set to the current actor, and the cache is cleared before the
     * save.
     */
    @Transactional
    public RateCard save(RateCard rateCard) {
        rateCard.setCreatedBy(actorService.getActor());
        rateCard.setUpdatedBy(actorService.getActor());
        clearReferencePriceBookCache(null);
        return rateCardDAO.save(rateCard);
    }
    @Transactional
    public ProductBundle getProductBundleById(Long bundleId) {
        return productBundleDAO.find(bundleId);
    }

    /**
     * A pending removal is recorded without touching the current revision: an entitlement already
     * in the future revision is flagged with removedBy, otherwise a copy flagged with removedBy is
     * written into the future revision. The id must name an existing entitlement.
     */
    @Transactional
    public Product deleteEntitlement(String entitlementId) {
        Revision futureRevision = channelService.getFutureRevision(null);
        Entitlement entitlement = entitlementDAO.find(entitlementId);
        // Revision identity is decided by equals; only an entitlement created in the pending
        // revision is changed in place.
        if (entitlement.getRevision().equals(futureRevision)) {
            entitlement.setRemovedBy(actorService.getActor());
            save(entitlement);
        } else {
            Entitlement newEntitlement = new Entitlement();
            newEntitlement.setProduct(entitlement.getProduct());
            newEntitlement.setProductBundle(entitlement.getProductBundle());
            newEntitlement.setCreatedBy(actorService.getActor());
            newEntitlement.setRemovedBy(actorService.getActor());
            newEntitlement.setIncludedUnits(entitlement.getIncludedUnits());
            newEntitlement.setRevision(futureRevision);
            newEntitlement.setUpdatedBy(actorService.getActor());
            save(newEntitlement);
        }
        // save(Entitlement) has already cleared the cache with a null argument; this clears it
        // again for the known future revision and returns the affected product.
        clearReferencePriceBookCache(futureRevision);
        return entitlement.getProduct();
    }
    @Transactional
    public Entitlement saveEntitlement(String entitlementId, int includedUnits) {
        Revision futureRevision = channelService.getFutureRevision(null);
        Entitlement entitlement = entitlementDAO.find(entitlementId);
        Entitlement returnable = null;
        if (entitlement != null && entitlement.getIncludedUnits() != includedUnits) {
            // An entitlement in the future revision is edited in place; otherwise a new one with
            // the new units is saved into the future revision so the current revision keeps the
            // old units.
            if (entitlement.getRevision().equals(futureRevision)) {
                entitlement.setRevision(futureRevision);
                entitlement.setIncludedUnits(includedUnits);
                returnable = save(entitlement);
            } else {
                Entitlement newEntitlement = new Entitlement();
                newEntitlement.setProduct(entitlement.getProduct());
                newEntitlement.setProductBundle(entitlement.getProductBundle());
                newEntitlement.setCreatedBy(actorService.getActor());
                newEntitlement.setIncludedUnits(includedUnits);
                newEntitlement.setRevision(futureRevision);
                newEntitlement.setUpdatedBy(actorService.getActor());
                returnable = save(newEntitlement);
            }
            clearReferencePriceBookCache(futureRevision);
            return returnable;
        }
        return entitlement;
    }

    /**
     * A future revision must exist, since its start date is read; the bundle revision is looked up
     * as of that date with a null channel.
     */
    @Transactional
    public Entitlement createEntitlement(Entitlement entitlement) {
        Revision futureRevision = channelService.getFutureRevision(null);
        ChannelRevision currentRevision = channelService.getCurrentChannelRevision(null, false);
        ProductBundleRevision productBundleRevision = getProductBundleRevision(entitlement.getProductBundle(),
                futureRevision.getStartDate(), null);
        if (null != currentRevision) {
            // -1 included units means unlimited; the check runs only when a current channel
            // revision exists, the product has a revision in it and the bundle revision was found,
            // and it throws UnlimitedEntitlementNotAllowedException when
            // isUnlimitedAllowInProductBundle says no.
            if (entitlement.getIncludedUnits() == -1) // if the user went for unlimited entitlement
            {
                ProductRevision productRevision = currentRevision.getProductRevisionsMap().get(entitlement.getProduct());
                if (productRevision != null) {
                    if(productBundleRevision != null) {
                        boolean isUnlimitedAllowInBundle = isUnlimitedAllowInProductBundle(productBundleRevision.getProductBundle(), productRevision);
                        if (!(isUnlimitedAllowInBundle)) {
                            throw new UnlimitedEntitlementNotAllowedException();
                        }
                    }
                }
            }
        }
        // A product that already has an entitlement in the bundle revision is a duplicate: null is
        // returned and nothing is saved.
        if (productBundleRevision != null) {
            List<Entitlement> entitlements = productBundleRevision.getEntitlements();
            for (Entitlement entitlement2 : entitlements) {
                if (entitlement2.getProduct().equals(entitlement.getProduct())) {
                    return null;
                }
            }
        }
        // The entitlement is always placed in the future revision, whatever revision it carried on
        // entry.
        entitlement.setRevision(channelService.getFutureRevision(null));
        clearReferencePriceBookCache(null);
        return save(entitlement);
    }

    /**
     * Sums the units of the given product included by every subscription that has a bundle,
     * reading the entitlements from a revision chosen per subscription; unlimited (-1)
     * entitlements add nothing.
     */
    private double getIncludedUnits(Tenant tenant, Product product, Channel channel, AccountStatement accountStatement,
            List<Subscription> subscriptions) {
        double includedUnits = 0;
        for (Subscription subscription : subscriptions) {
            if (subscription.getProductBundle() == null) {
                continue; // not useful in entitlement calculation.
            }
            // Activation strictly inside the billing period uses the source channel's revision at
            // activation; otherwise the revision at the latest posted invoice's service start on
            // the given channel is used, falling back to the source channel's current revision.
            ChannelRevision channelRevision = null;
            /*
             * Get channel revision to find the entitlements in effect.
             */
            if (subscription.getActivationDate().before(accountStatement.getBillingPeriodEndDate())
                    && subscription.getActivationDate().after(accountStatement.getBillingPeriodStartDate())) {
                /* Entitlements as per activation date. */
                channelRevision = channelService.getChannelRevision(tenant.getSourceChannel(), subscription.getActivationDate(), true);
            } else {
                /* Entitlements as per the latest posted invoice. */
                Date serviceStartDate = null;
                // Conditions are property names matched by the DAO; ordering by serviceStartDate
                // descending makes element 0 the latest posted invoice for this subscription.
                Map<String, Object> conditions = new HashMap<String, Object>();
                conditions.put("subscription", subscription);
                conditions.put("state", InvoiceState.Posted);
                SearchParams searchParams = new SearchParams();
                searchParams.setOrderBy("serviceStartDate", Order.DESC);
                List<Invoice> invoices = invoiceDAO.findByCriteria(searchParams, conditions);
                if (CollectionUtils.isNotEmpty(invoices)) {
                    serviceStartDate = invoices.get(0).getServiceStartDate();
                }
                if (serviceStartDate != null) {
                    channelRevision = channelService.getChannelRevision(channel, serviceStartDate, true);
                }

                // No posted invoice, or no revision at its service start date, falls back to the
                // current revision of the tenant's source channel.
                if (channelRevision == null) {
                    channelRevision = channelService.getCurrentChannelRevision(tenant.getSourceChannel(), true);
                }
            }
            // A subscription whose bundle is not in the chosen revision contributes nothing.
            ProductBundleRevision productBundleRevision = channelRevision.getProductBundleRevisionsMap().get(
                    subscription.getProductBundle());
            if (productBundleRevision == null) {
                continue;
            }
            for (Entitlement entitlement : productBundleRevision.getEntitlements()) {
                /* Adding quantity which is included into subscription. */
                if (entitlement.getProduct().equals(product) && entitlement.getIncludedUnits() != -1) {
                    // Discrete products, and subscriptions activated on or before the period
                    // start, count in full; a continuous product activated later is prorated.
                    // Example: 100 units, 30-day period, 15 days left after activation gives 100 /
                    // 30 * 15 = 50.
                    if (product.getDiscrete() || !subscription.getActivationDate().after(accountStatement.getBillingPeriodStartDate())) {
                        includedUnits = includedUnits + entitlement.getIncludedUnits();
                    } else {
                        /* If the product is continuous and if activation date falls inside billing period. */
                        includedUnits = includedUnits + getProratedEntitlement(subscription.getActivationDate(), entitlement, tenant);
                    }
                    // Only the first entitlement for the product in each bundle revision is
                    // counted.
                    break;
                }
            }
        }
        return includedUnits;
    }

    /**
     * Resolves the account statement for the date, or a provisional one when none exists, and
     * gathers billable subscriptions for the tenant (shared handle) or the user alone before
     * summing included units.
     */
    @Override
    @Transactional
    public double getEffectiveEntitlementByProduct(User user, Product product, Date effDate) {
        Tenant tenant = user.getTenant();
        Channel channel = tenant.getSourceChannel();
        AccountStatement accountStatement = billingService
        .getAccountStatement(user.getTenant(), effDate);
        if (accountStatement == null) {
            accountStatement = billingService.getOrCreateProvisionalAccountStatement(user.getTenant());
        }
        // The subscription window runs from the day before the period start to the day after its
        // end; a period from day S to day E gives S - 1 and E + 1.
        Date theInvoiceDate = DateUtils.addOneDay(accountStatement.getBillingPeriodEndDate());
        Date prevInvoiceDay = DateUtils.minusOneDay(accountStatement.getBillingPeriodStartDate());
        // The product must belong to a service instance, and a tenant handle must exist for that
        // instance, because both are read without null checks.
        String serviceInstanceUuid = product.getServiceInstance().getUuid();
        TenantHandle tenantHandle = tenantService.getLatestTenantHandle(user.getTenant().getUuid(), serviceInstanceUuid);
        List<Subscription> subscriptions = new ArrayList<Subscription>();
        if (tenantHandle.isShared()) {
            // shared handle: collect all the subscriptions of the tenant
            subscriptions = subscriptionService.getBillableSubscriptions(tenant, theInvoiceDate, prevInvoiceDay);
        } else {
            subscriptions = subscriptionService.getBillableSubscriptions(user, theInvoiceDate, prevInvoiceDay);
        }
        return getIncludedUnits(tenant, product, channel, accountStatement, subscriptions);
    }

    /**
     * A null entitlement contributes zero units.
     */
    private double getProratedEntitlement(Date effDate, Entitlement entitlement, Tenant tenant) {
        if (entitlement != null) {
            return getProratedEntitlement(effDate, entitlement.getIncludedUnits(), tenant);
        } else {
            return 0;
        }
    }

    /**
     * Null or zero units give 0 and -1 (unlimited) is passed back unchanged; other values are
     * scaled by days left over days in the period, with no rounding. Example: 30 units, 10 of 30
     * days left gives 10.0.
     */
    private double getProratedEntitlement(Date effDate, Integer entitlement, Tenant tenant) {
        double proratedIncludedUnits = 0;
        if (entitlement != null && entitlement != 0) {
            int includedUnits = entitlement;
            proratedIncludedUnits = includedUnits;
            if (includedUnits != -1) {
                // The statement is taken for the given date itself and must exist, since its day
                // counts are read directly.
                AccountStatement accountStatement = billingService.getAccountStatement(tenant, effDate);
                Integer subscriptionDaysDuringBillingCycle = accountStatement.getDaysLeftInBillingPeriodForDate(effDate);
                Integer daysInOneBillingCycle = accountStatement.getTotalDaysInBillingPeriod();

                // When the days left are not fewer than the period length, the full units are
                // kept.
                if (subscriptionDaysDuringBillingCycle < daysInOneBillingCycle) {
                    proratedIncludedUnits = (((double) includedUnits / daysInOneBillingCycle) * subscriptionDaysDuringBillingCycle);
                }
            }
        }
        return proratedIncludedUnits;
    }

    /**
     * A null name and an unknown name both end in NoSuchProductBundleException, so a non-null
     * return is guaranteed.
     */
    @Transactional
    public ProductBundle locateProductBundleByName(String bundleName) throws NoSuchProductBundleException {
        if (bundleName != null) {
            ProductBundle bundle = productBundleDAO.findByName(bundleName);
            if (bundle != null) {
                return bundle;
            }
        }
        throw new NoSuchProductBundleException("No such bundle");
    }
    @Transactional(readOnly = true)
    public ProductBundle findProductBundleByCode(String code) {
        return productBundleDAO.findProductBundleByCode(code);
    }
    /**
     * {@inheritDoc}
     */
    @Transactional(readOnly = true)
    public ChargeRecurrenceFrequency getChargeRecurrencyFrequencyByName(String name) {
        return chargeRecurrenceFrequencyDAO.findByName(name);
    }
    /**
     * {@inheritDoc}
     */
    @Transactional(readOnly = true)
    public List<ChargeRecurrenceFrequency> getChargeRecurrenceFrequencyList() {
        // Frequencies come back ordered by frequencyInMonths, shortest first.
        SearchParams params = new SearchParams();
        params.setOrderBy("frequencyInMonths", Order.ASC);
        return chargeRecurrenceFrequencyDAO.findAll(params);
    }
    @Transactional
    public List<ProductBundle> listProductBundles(Integer page, Integer perPage) {
        // No name filter is applied.
        return listProductBundles(page, perPage, null);
    }
    @Transactional
    public List<ProductBundle> listProductBundles(Integer page, Integer perPage, String bundleNamePattern) {
        // The name pattern is passed under the key name_ilike for the DAO to apply; an empty or
        // null pattern adds no condition.
        Map<String, Object> conditions = new HashMap<String, Object>();
        if (StringUtils.isNotEmpty(bundleNamePattern)) {
            conditions.put("name_ilike", bundleNamePattern);
        }
        SearchParams params = new SearchParams();
        // With perPage 10 and page 2 the query starts at offset 10; a null or non-positive page
        // sets no offset, and a null perPage leaves the maximum at the SearchParams value.
        if (perPage != null) {
            params.setMaxResults(perPage);
        }
        if (page != null && page > 0) {
            params.setStart((page - 1) * params.getMaxResults());
        }
        // Results follow the stored sortOrder ascending and leave out soft-deleted bundles.
        params.setOrderBy("sortOrder", Order.ASC);
        return productBundleDAO.findByCriteriaExcludingSoftDeleted(params, conditions);
    }
    /**
     * {@inheritDoc}
     */
    @Transactional(readOnly = true)
    public int getBundlesCount() {
        Map<String, Object> parameters = new HashMap<String, Object>();
        // Counts bundles whose removed_by column is null, which excludes bundles soft-deleted
        // through removeProductBundleById.
        String query = "select count(*) from ProductBundle where removed_by is null";
        return (int) productBundleDAO.findCountByQuery(query, parameters);
    }
    /**
     * A new bundle goes to the end of the order: with four listed bundles it gets sort order 5.
     */
    @Transactional
    public ProductBundle createBundle(ProductBundle bundle) {
        bundle.setCreatedBy(actorService.getActor());
        bundle.setUpdatedBy(actorService.getActor());
        List<ProductBundle> productBundleList = listProductBundles(0, 0);
        bundle.setSortOrder(productBundleList.size() + 1);
        clearReferencePriceBookCache(null);
        return productBundleDAO.save(bundle);
    }

    /**
     * Returns null without saving when the name or code is missing or productService reports the
     * code as not unique; otherwise builds the rate card, saves the bundle, then its constraints
     * and charges.
     */
    @Transactional
    public ProductBundle createBundle(ProductBundle bundle, String chargeFrequencyName, String serviceResourceTypeId,
            String serviceInstanceUUID, List<ProvisioningConstraint> provisioningConstraints, List<RateCardCharge> oneTimeCharges,
            List<RateCardCharge> recurringCharges) {
        if (bundle.getName() == null) {
            return null;
        }
        if (bundle.getCode() == null) {
            return null;
        }
        if (!productService.isCodeUnique(bundle.getCode())) {
            return null;
        }
        // The frequency must exist, since its name is read below.
        ChargeRecurrenceFrequency chargeFrequency = getChargeRecurrencyFrequencyByName(chargeFrequencyName);

        // The rate card starts now and always gets one non-recurring component; a recurring
        // component is added as well unless the frequency is named NONE, compared without regard
        // to case.
        RateCard rc = new RateCard();
        rc.setChargeType(chargeFrequency);
        rc.setStartDate(new Date());
        rc.setCreatedBy(actorService.getActor());
        rc.setProductBundle(bundle);
        rc.setUpdatedBy(actorService.getActor());
        rc.setDescription("Initial version");

        // one Time component
        RateCardComponent oneTimeRCC = new RateCardComponent();
        oneTimeRCC.setCreatedBy(actorService.getActor());
        oneTimeRCC.setUpdatedBy(actorService.getActor());
        oneTimeRCC.setDescription("Inital version");
        oneTimeRCC.setRateCard(rc);
        oneTimeRCC.setIsRecurring(false);
        rc.getRateCardComponents().add(oneTimeRCC);

        // that means its recurrent: add a recurring component
        if (!"NONE".equalsIgnoreCase(chargeFrequency.getName())) {
            RateCardComponent recurringRCC = new RateCardComponent();
            recurringRCC.setCreatedBy(actorService.getActor());
            recurringRCC.setUpdatedBy(actorService.getActor());
            recurringRCC.setDescription("Inital version");
            recurringRCC.setRateCard(rc);
            recurringRCC.setIsRecurring(true);
            rc.getRateCardComponents().add(recurringRCC);
        }
        bundle.setRateCard(rc);
        // A numeric id selects the resource type; the text "sb" (SERVICE_BUNDLE_ACRONYM, any case)
        // makes a bundle without a resource type; anything else, null included, is logged and
        // leaves the resource type as the caller set it.
        try {
            bundle.setResourceType(connectorConfigurationManager.getServiceResourceTypeById(Long.parseLong(serviceResourceTypeId)));
        } catch (NumberFormatException e) {
            if (SERVICE_BUNDLE_ACRONYM.equalsIgnoreCase(serviceResourceTypeId)) {
                bundle.setResourceType(null);
            } else {
                logger.error("resource type could not be set for bundle");
            }
        }
        ServiceInstance instance = null;
        // The service instance is looked up by UUID and stored on the bundle as found.
        instance = connectorConfigurationManager.getInstance(serviceInstanceUUID);
        bundle.setServiceInstanceId(instance);
        bundle.setCreatedBy(actorService.getActor());
        bundle.setUpdatedBy(actorService.getActor());
        // As in the simpler createBundle, the new bundle is placed after the bundles currently
        // listed.
        List<ProductBundle> productBundleList = listProductBundles(0, 0);
        bundle.setSortOrder(productBundleList.size() + 1);
        clearReferencePriceBookCache(null);
        bundle = productBundleDAO.save(bundle);

        // Provisioning constraints and charges are written after the bundle save, each into the
        // future revision, and each constraint save clears the cache.
        Revision futureRevision = channelService.getFutureRevision(null);
        for (ProvisioningConstraint provisioningConstraint : provisioningConstraints) {
            provisioningConstraint.setRevision(futureRevision);
            save(provisioningConstraint);
        }
        // With a NONE frequency the recurring charges are discarded and an empty list is passed,
        // matching the rate card built without a recurring component.
        if (bundle.getRateCard().getChargeType().getName().toUpperCase().equals("NONE")) {
            this.saveProductBundleChargesOnCreate(bundle, oneTimeCharges, new ArrayList<RateCardCharge>());
        } else {
            this.saveProductBundleChargesOnCreate(bundle, oneTimeCharges, recurringCharges);
        }
        return bundle;
    }

    /**
     * Returns the bundle's charges in the future revision of the catalog's channel (null channel
     * without a catalog): an empty list when there is no future revision, but null when the bundle
     * is absent from it.
     */
    @Transactional
    public List<RateCardCharge> getCatalogProductBundlePlannedCharges(Catalog catalog, ProductBundle bundle) {
        Channel channel = null;
        if (catalog != null) {
            channel = catalog.getChannel();
        }
        ChannelRevision channelRevision = channelService.getFutureChannelRevision(channel, false);
        if (channelRevision == null) {
            return new ArrayList<RateCardCharge>();
        }
        ProductBundleRevision productBundleRevision = channelRevision.getProductBundleRevisionsMap().get(bundle);
        if (productBundleRevision != null) {
            return productBundleRevision.getRateCardCharges();
        }
        return null;
    }

    @Transactional
    public Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> getChargesForAllBundles(Date date) {
        // A LinkedHashMap keeps the bundles in the order listProductBundles returns them, which is
        // sortOrder ascending.
        Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> bundleChargesMap = new LinkedHashMap<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>>();
        List<ProductBundle> bundlesList = listProductBundles(null, 0);
        for (ProductBundle bundle : bundlesList) {
            bundleChargesMap.put(bundle, getReferencePriceBookBundleCharges(bundle, date));
        }
        return bundleChargesMap;
    }
    @Transactional
    public Map<RateCardComponent, List<RateCardCharge>> getReferencePriceBookBundleCharges(ProductBundle bundle, Date date) {
        // A null catalog makes the lookup use a null channel.
        return getProductBundleChargesForTheCatalogAndDateGiven(null, bundle, date);
    }

    @Transactional(readOnly = true)
    public ProductBundle locateProductBundleByCode(String code) {
        return productBundleDAO.findProductBundleByCode(code);
    }

    @Transactional(readOnly = true)
    public List<Revision> getProductBundleChargeRevisionsHistory(ProductBundle productBundle, Integer page, Integer perPage) {
        // The history is looked up with a null channel from the current revision's start date, or
        // from now when that date is null; the bundle and paging arguments do not enter the query.
        Revision revision = revisionDAO.getCurrentRevision(null);
        return revisionDAO.getHistoryRevisions(null, revision.getStartDate() != null ? revision.getStartDate() : new Date(), null);
    }

    /**
     * Adds a new RateCard Component and charge to a bundle with a rate card with multiple components
     * 
     * @param bundle
     * @param rateCardcomponentChargesMap
     */
    @Transactional
    public void addBundleRateCardComponentsCharge(ProductBundle bundle,
            Map<RateCardComponent, List<RateCardCharge>> rateCardcomponentChargesMap) {
        // Charges go into the current revision when one exists, otherwise into the future one.
        RateCard rc = bundle.getRateCard();
        Revision revision = channelService.getCurrentRevision(null);
        if (revision == null) {
            revision = channelService.getFutureRevision(null);
        }
        Set<Entry<RateCardComponent, List<RateCardCharge>>> entrySet = rateCardcomponentChargesMap.entrySet();
        for (Entry<RateCardComponent, List<RateCardCharge>> entry : entrySet) {
            RateCardComponent rcc = entry.getKey();
            // new component: attach it to the rate card
            if (rcc.getId() == 0) {
                rcc.setCreatedBy(actorService.getActor());
                rcc.setUpdatedBy(actorService.getActor());
                rcc.setDescription("Inital version");
                rcc.setRateCard(rc);
                rc.getRateCardComponents().add(rcc);
            }
            // Each charge is tied to its map key's component and saved; one cache clear follows
            // all entries.
            for (RateCardCharge charge : entry.getValue()) {
                charge.setRevision(revision);
                charge.setRateCardComponent(rcc);
                saveRateCardCharge(charge);
            }
        }
        clearReferencePriceBookCache(null);
    }

    /**
     * Returns map of rate card components and associated list of rate card charge values
     * 
     *{@inheritDoc} 
     */
    @Transactional
    public Map<RateCardComponent, List<RateCardCharge>> getProductBundleChargesForTheCatalogAndDateGiven(Catalog catalog,
            ProductBundle bundle, Date date) {
        Channel channel = null;
        if (catalog != null) {
            channel = catalog.getChannel();
        }
        Map<RateCardComponent, List<RateCardCharge>> rateCardComponentChargesMap = new HashMap<RateCardComponent, List<RateCardCharge>>();
        ChannelRevision channelRevision = channelService.getChannelRevision(channel, date, false);
        if (channelRevision == null) {
            return rateCardComponentChargesMap;
        }
        ProductBundleRevision selectedBundleRevision = channelRevision.getProductBundleRevisionsMap().get(bundle);
        if (selectedBundleRevision != null) {
            List<RateCardCharge> charges = selectedBundleRevision.getRateCardCharges();
            for (RateCardCharge charge : charges) {
                // Get-or-create per component, which relies on RateCardComponent equality to merge
                // charges of the same component.
                if (rateCardComponentChargesMap.get(charge.getRateCardComponent()) == null) {
                    rateCardComponentChargesMap.put(charge.getRateCardComponent(), new ArrayList<RateCardCharge>());
                }
                rateCardComponentChargesMap.get(charge.getRateCardComponent()).add(charge);
            }
        }
        return rateCardComponentChargesMap;
    }

    /**
     * Compares each new component's charges with the current ones by currency and saves into the
     * future revision only what differs. currentBundleChargesMap must contain every bundle key of
     * the new map.
     */
    @Transactional
    public void planProductBundleCharges(
            Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> currentBundleChargesMap,
            Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> newBundleChargesMap, Date startDate) {
        Revision futureRevision = channelService.getFutureRevision(null);
        Set<Entry<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>>> newChargesentrySet = newBundleChargesMap
        .entrySet();
        for (Entry<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> newChargesEntry : newChargesentrySet) {
            ProductBundle bundle = newChargesEntry.getKey();
            Map<RateCardComponent, List<RateCardCharge>> newRateCardComponentsMap = newChargesEntry.getValue();
            Set<Entry<RateCardComponent, List<RateCardCharge>>> newRateCardComponentsentrySet = newRateCardComponentsMap
            .entrySet();
            for (Entry<RateCardComponent, List<RateCardCharge>> newRateCardComponentsEntry : newRateCardComponentsentrySet) {
                RateCardComponent newRcc = newRateCardComponentsEntry.getKey();
                List<RateCardCharge> newChargesList = newRateCardComponentsEntry.getValue();
                Map<RateCardComponent, List<RateCardCharge>> currentRateCardComponentsMap = currentBundleChargesMap.get(bundle);
                List<RateCardCharge> currentChargesList = currentRateCardComponentsMap.get(newRcc);
                // Price comparison uses BigDecimal.equals, which counts scale: 10.0 and 10.00
                // differ, so a new charge would be saved for them.
                if (null != currentChargesList && currentChargesList.size() > 0) {
                    // the charge component is already there in this bundle: compare the charges
                    for (RateCardCharge newCharge : newChargesList) {
                        boolean isOld = false;
                        for (RateCardCharge currentCharge : currentChargesList) {
                            if (newCharge.getCurrencyValue().equals(currentCharge.getCurrencyValue())) {
                                isOld = true;
                                if (!newCharge.getPrice().equals(currentCharge.getPrice())) {
                                    // Only new charges which differs from current charges are to be added
                                    // else no update needed
                                    newCharge.setRevision(futureRevision);
                                    saveRateCardCharge(newCharge);
                                }
                            }
                        }
                        // A currency with no current charge in this component is saved as a new
                        // charge.
                        if (!isOld) {
                            newCharge.setRevision(futureRevision);
                            newCharge.setRateCardComponent(newRcc);
                            saveRateCardCharge(newCharge);
                        }
                    }
                } else {
                    // if the charge component is not there in this bundle then add it as new component
                    newRcc.setCreatedBy(actorService.getActor());
                    newRcc.setUpdatedBy(actorService.getActor());
                    // A component with no current charges is stamped, appended to the bundle's
                    // rate card and all its new charges are saved into the future revision.
                    bundle.getRateCard().getRateCardComponents().add(newRcc);
                    for (RateCardCharge newCharge : newChargesList) {
                        newCharge.setRevision(futureRevision);
                        newCharge.setRateCardComponent(newRcc);
                        saveRateCardCharge(newCharge);
                    }
                }
            }
        }
        // One cache clear for the future revision covers all saves in this pass.
        clearReferencePriceBookCache(futureRevision);
    }

    /**
     * Returns the date of the planned Reference Price Book Revision
     */
    @Transactional
    public Date hasPlanndedBundleRevisions() {
        // Only forwards the DAO's planned-revision date.
        return revisionDAO.getReferencePriceBookPlanndedRevisionDate();
    }

    /**
     * Gets map of all bundles and charges associated with them for the planned revisions
     * 
     * {@inheritDoc}
     */
    @Transactional
    public Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> getPlannedChargesForAllBundles(Date date) {
        // Same build as getChargesForAllBundles; both fetch charges by date, so the planned view
        // depends on the caller passing a date inside the planned revision.
        Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> bundleChargesMap = new LinkedHashMap<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>>();
        List<ProductBundle> bundlesList = listProductBundles(null, 0);
        for (ProductBundle bundle : bundlesList) {
            Map<RateCardComponent, List<RateCardCharge>> rateCardCharges = getReferencePriceBookPlannedBundleCharges(bundle,
                    date);
            bundleChargesMap.put(bundle, rateCardCharges);
        }
        return bundleChargesMap;
    }

    /**
     * Gets map of all charges of a bundle for the planned revisions
     * 
     * {@inheritDoc}
     */
    @Transactional
    public Map<RateCardComponent, List<RateCardCharge>> getReferencePriceBookPlannedBundleCharges(ProductBundle bundle, Date date) {
        // Same lookup as getReferencePriceBookBundleCharges with a null catalog.
        return getProductBundleChargesForTheCatalogAndDateGiven(null, bundle, date);
    }

    /**
     * Edit planned Bundle Charges of the Reference Price Book
     * 
     */
    @Transactional
    public void editPlannedProductBundleCharges(
            Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> plannedBundleChargesMap,
            Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> newBundleChargesMap, Revision futureRevision) {
        // A null revision argument means use the future revision with a null channel.
        if(futureRevision == null)
            futureRevision = channelService.getFutureRevision(null);
        Set<Entry<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>>> newChargesentrySet = newBundleChargesMap
        .entrySet();
        for (Entry<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> newChargesEntry : newChargesentrySet) {
            ProductBundle bundle = newChargesEntry.getKey();// bundle for which the changes need to be made
            Map<RateCardComponent, List<RateCardCharge>> newRateCardComponentsMap = newChargesEntry.getValue();// new Rate Card Components and charges entered
            Map<RateCardComponent, List<RateCardCharge>> plannedRateCardComponentsMap = plannedBundleChargesMap.get(bundle);// charges planned for that bundle
            Set<Entry<RateCardComponent, List<RateCardCharge>>> newRateCardComponentsentrySet = newRateCardComponentsMap
            .entrySet();
            // When the bundle already has planned charges each new component is compared with
            // them; otherwise every new component is added.
            if (null != plannedRateCardComponentsMap && plannedRateCardComponentsMap.size() != 0) {
                for (Entry<RateCardComponent, List<RateCardCharge>> newRateCardComponentsEntry : newRateCardComponentsentrySet) {
                    RateCardComponent newRcc = newRateCardComponentsEntry.getKey();
                    List<RateCardCharge> newChargesList = newRateCardComponentsEntry.getValue();
                    List<RateCardCharge> plannedChargesList = plannedRateCardComponentsMap.get(newRcc);
                    if (null != plannedChargesList && plannedChargesList.size() != 0) {
                        // the charge component is already planned: compare the charges
                        for (RateCardCharge newCharge : newChargesList) {
                            boolean isOld = false;
                            for (RateCardCharge plannedCharge : plannedChargesList) {
                                if (newCharge.getCurrencyValue().equals(plannedCharge.getCurrencyValue())) {
                                    isOld = true;
                                    if (!newCharge.getPrice().equals(plannedCharge.getPrice())) {
                                        // Only new charges which differs from current charges are to be edited/added
                                        // else no update needed
                                        // if the planned charge is already in the future revision - simply update the charge
                                        if (plannedCharge.getRevision().getId().equals(futureRevision.getId())) {
                                            plannedCharge.setPrice(newCharge.getPrice());
                                            saveRateCardCharge(plannedCharge);
                                        }
                                        // else insert the new charge
                                        else {
                                            newCharge.setRateCardComponent(newRcc);
                                            newCharge.setRevision(futureRevision);
                                            saveRateCardCharge(newCharge);
                                        }
                                    }
                                }

                            }
                            // A currency not among the planned charges is inserted as a new charge
                            // in the future revision.
                            if (!isOld) {
                                newCharge.setRateCardComponent(newRcc);
                                newCharge.setRevision(futureRevision);
                                saveRateCardCharge(newCharge);
                            }

                        }
                    } else {
                        // no planned charges for this component: save the new charges
                        for (RateCardCharge newCharge : newChargesList) {
                            // A component with no planned charges has all its new charges saved
                            // into the future revision.
                            newCharge.setRevision(futureRevision);
                            newCharge.setRateCardComponent(newRcc);
                            saveRateCardCharge(newCharge);
                        }
                    }
                }
            } else {
                // add if the charge doesnot exist
                for (Entry<RateCardComponent, List<RateCardCharge>> newRateCardComponentsEntry : newRateCardComponentsentrySet) {
                    // Here the planned map is null or empty, so the lookup finds nothing and each
                    // component of the new map is appended as a new component with its charges
                    // saved.
                    RateCardComponent newRcc = newRateCardComponentsEntry.getKey();
                    List<RateCardCharge> newChargesList = newRateCardComponentsEntry.getValue();
                    List<RateCardCharge> plannedChargesList = plannedRateCardComponentsMap != null
                            ? plannedRateCardComponentsMap.get(newRcc) : null;
                    if (null != plannedChargesList && plannedChargesList.size() != 0) {
                        // if the planned charge component is already in this planned bundle then skip adding the planned charges
                        continue;
                    } else {
                        // else add it as new component
                        newRcc.setCreatedBy(actorService.getActor());
                        newRcc.setUpdatedBy(actorService.getActor());
                        bundle.getRateCard().getRateCardComponents().add(newRcc);
                        for (RateCardCharge newCharge : newChargesList) {
                            newCharge.setRevision(futureRevision);
                            newCharge.setRateCardComponent(newRcc);
                            saveRateCardCharge(newCharge);
                        }
                    }
                }
            }
        }
        // The cache is cleared through the null-argument path, which looks the future revision up
        // again.
        clearReferencePriceBookCache(null);
    }
    @Transactional(readOnly = true)
    public CatalogProductBundle getCatalogProductBundle(Catalog catalog, ProductBundle bundle) {
        // Finds the catalog entry linking this catalog and bundle.
        return catalogProductBundleDAO.findByBundleAndCatalog(catalog, bundle);
    }
    @Transactional(readOnly = true)
    public List<Date> getEntitlementsHistoryDates(ProductBundle bundle) {
        // Dates come straight from the revision DAO for this bundle.
        return revisionDAO.getRevisionHistoryForEntitlements(bundle);
    }
    @Override
    @Transactional
    public ProductBundleRevision getProductBundleRevision(ProductBundle productBundle, Date date, Channel channel) {
        // Two different empty results: an empty ProductBundleRevision object when no channel
        // revision exists for the date, and null when one exists but does not contain the bundle.
        ChannelRevision channelRevision = channelService.getChannelRevision(channel, date, false);
        if(channelRevision == null) return new ProductBundleRevision(); 
        return channelRevision.getProductBundleRevisionsMap().get(productBundle);
    }
    @Transactional
    public List<ProductBundleRevision> getProductBundleRevisions(ServiceInstance serviceInstance,
            ServiceResourceType serviceResourceType, Map<String, Set<String>> serviceDiscriminatorMap,
            Map<String, Set<String>> filterDiscriminatorMap, User user, Locale locale) {
        // Uses the tenant's source channel, its currency and the channel's current revision, and
        // excludes revisions that have not started yet.
        Tenant tenant = user.getTenant();
        Revision revision = channelService.getCurrentRevision(tenant.getSourceChannel());
        return getProductBundleRevisions(serviceInstance, serviceResourceType, serviceDiscriminatorMap,
                filterDiscriminatorMap, user, locale, tenant.getSourceChannel(), tenant.getCurrency(), revision, false);
    }
    /**
     * {@inheritDoc}
     */
    @Transactional
    public List<ProductBundleRevision> getProductBundleRevisions(ServiceInstance serviceInstance,
            ServiceResourceType serviceResourceType, Map<String, Set<String>> serviceDiscriminatorMap,
            Map<String, Set<String>> filterDiscriminatorMap, User user, Locale locale, Channel channel, CurrencyValue currency,
            Revision revision, Boolean includeFutureBundle) {
        // The filter discriminators are merged into the caller's serviceDiscriminatorMap, changing
        // it, so that map must be non-null whenever a filter map is passed.
        if (filterDiscriminatorMap != null) {
            serviceDiscriminatorMap.putAll(filterDiscriminatorMap);
        }
        List<ProductBundleRevision> filteredProductBundleRevisions = new ArrayList<ProductBundleRevision>();
        ChannelRevision channelRevision = channelService.getChannelRevision(revision, currency, channel);
        // Empty when no channel revision is found, or when future bundles are excluded and the
        // revision has no start date or starts after now; includeFutureBundle is unboxed here and
        // must be non-null.
        if (channelRevision == null || (includeFutureBundle == false && (channelRevision.getRevision().getStartDate() == null || channelRevision.getRevision().getStartDate().after(new Date())))) {
            return filteredProductBundleRevisions;
        }
        List<ProductBundleRevision> productBundleRevisions = channelRevision.getProductBundleRevisions();
        product_bundle: for (ProductBundleRevision productBundleRevision : productBundleRevisions) {
            // Trial accounts see only bundles marked trial-eligible.
            if (user.getTenant().getAccountType().isTrial() && !productBundleRevision.getProductBundle().getTrialEligibility()) {
                continue;
            }
            // Without a resource type only bundles that have no resource type are kept, from the
            // same service instance and passing the business constraints; discriminators are not
            // checked on this path.
            if (serviceResourceType == null) {
                if (productBundleRevision.getProductBundle().getResourceType() != null
                        || !serviceInstance.equals(productBundleRevision.getProductBundle().getServiceInstanceId())
                        || !validateBundleBusinessConstraints(productBundleRevision.getProductBundle(), user.getTenant(), user,
                                serviceResourceType)) {
                    continue product_bundle;
                }
                filteredProductBundleRevisions.add(productBundleRevision);
            } else {
                // With a resource type the bundle must have the same resource type name, the same
                // service instance, agree with the discriminators and pass the business
                // constraints.
                if (productBundleRevision.getProductBundle().getResourceType() == null
                        || !serviceResourceType.getResourceTypeName().equals(
                                productBundleRevision.getProductBundle().getResourceType().getResourceTypeName())
                        || (!serviceInstance.equals(productBundleRevision.getProductBundle().getServiceInstanceId()))
                        || (!isValidBundleForGivenDiscriminators(productBundleRevision, serviceDiscriminatorMap))
                        || !validateBundleBusinessConstraints(productBundleRevision.getProductBundle(), user.getTenant(), user,
                                serviceResourceType)) {
                    continue product_bundle;
                }
                filteredProductBundleRevisions.add(productBundleRevision);
            }
        }
        return filteredProductBundleRevisions;
    }
    /**
     * {@inheritDoc}
     */
    @Transactional
    public boolean isValidBundleForGivenDiscriminators(ProductBundleRevision bundleRevision,
            Map<String, Set<String>> serviceDiscriminatorMap) {
        // A null or empty discriminator map accepts every bundle.
        if (serviceDiscriminatorMap == null || serviceDiscriminatorMap.size() == 0) {
            return true;
        }
        ServiceResourceType serviceResourceType = bundleRevision.getProductBundle().getResourceType();
        // Each resource group component and each service filter of the bundle's resource type is
        // checked through agreesWith with the set for its name, which may be null; the first
        // disagreement rejects the bundle.
        for (ServiceResourceTypeGroupComponent component : serviceResourceType.getServiceResourceGroupsComponents()) {
            String resourceName = component.getResourceComponentName();
            Set<String> discriminators = serviceDiscriminatorMap.get(resourceName);
            if (!bundleRevision.agreesWith(resourceName, discriminators)) {
                return false;
            }
        }
        for (ServiceFilter filter : serviceResourceType.getService().getServiceFilters()) {
            String filterName = filter.getDiscriminatorName();
            Set<String> discriminators = serviceDiscriminatorMap.get(filterName);
            if (!bundleRevision.agreesWith(filterName, discriminators)) {
                return false;
            }
        }
        return true;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public boolean isValidBundleForGivenDiscriminators(List<ProvisioningConstraint> provisioningConstraints,
            Map<String, String> serviceDiscriminatorMap) {
        // A null or empty discriminator map, or no constraints, accepts the bundle.
        if (serviceDiscriminatorMap == null || serviceDiscriminatorMap.size() == 0) {
            return true;
        }
        if (provisioningConstraints == null || provisioningConstraints.size() == 0)
            return true;
        boolean isvalid = true;
        for (Map.Entry<String, String> entry : serviceDiscriminatorMap.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            // A discriminator with a null value is not checked.
            if (value == null) {
                continue;
            }

            List<String> includeConstraintValsForName = new LinkedList<String>();
            List<String> excludeConstraintValsForName = new LinkedList<String>();
            // An EXCLUDES constraint matching both name and value rejects at once; other
            // constraints on the same name are gathered into include and exclude lists.
            for (ProvisioningConstraint provisioningConstraint : provisioningConstraints) {
                if (provisioningConstraint.getComponentName().equals(name)
                        && provisioningConstraint.getValue().equals(value)
                        && provisioningConstraint.getAssociation() == ProvisioningConstraint.AssociationType.EXCLUDES) {
                    return false;
                } else if (provisioningConstraint.getComponentName().equals(name)) {
                    if (provisioningConstraint.getAssociation() == ProvisioningConstraint.AssociationType.INCLUDES)
                        includeConstraintValsForName.add(provisioningConstraint.getValue());
                    else if (provisioningConstraint.getAssociation() == ProvisioningConstraint.AssociationType.EXCLUDES)
                        excludeConstraintValsForName.add(provisioningConstraint.getValue());
                }
            }
            // A name fails when it has INCLUDES values and the value is not among them; for
            // example constraints zone INCLUDES a and zone INCLUDES b reject zone=c and accept
            // zone=a. A name with no constraints passes.
            if (!(includeConstraintValsForName.size() > 0 && !includeConstraintValsForName.contains(value) || (excludeConstraintValsForName
                    .size() > 0 && excludeConstraintValsForName.contains(value)))) {
                // Once any name fails, the AND keeps isvalid false for the rest of the loop.
                isvalid &= true;
            } else {
                isvalid &= false;
            }
        }
        return isvalid;
    }
    /**
     * {@inheritDoc}
     */
    @Transactional
    public RateCardCharge saveRateCardCharge(RateCardCharge rateCardCharge) {
        // Every charge save overwrites both creator and updater with the current actor and sets
        // updatedAt; no cache is cleared here, so callers clear it after their batch.
        rateCardCharge.setCreatedBy(actorService.getActor());
        rateCardCharge.setUpdatedBy(actorService.getActor());
        rateCardCharge.setUpdatedAt(dateTimeService.getCurrentDate());
        return (RateCardCharge) channelDAO.saveGenericEntity(rateCardCharge);
    }
    @Transactional
    public ProvisioningConstraint save(ProvisioningConstraint provisioningConstraint) {
        // Each constraint save clears the cache before the write.
        clearReferencePriceBookCache(null);
        return (ProvisioningConstraint) channelDAO.saveGenericEntity(provisioningConstraint);
    }
    @Transactional
    public Entitlement save(Entitlement entitlement) {
        // Each entitlement save clears the cache before the write.
        clearReferencePriceBookCache(null);
        return (Entitlement) channelDAO.saveGenericEntity(entitlement);
    }
    /**
     * {@inheritDoc}
     */
    @Transactional
    public void saveProductBundleChargesOnCreate(ProductBundle bundle, List<RateCardCharge> oneTimeCharges,
            List<RateCardCharge> recurringCharges) {
        // The recurring flag picks the component for each list; if a rate card had several of one
        // kind, the last one seen wins.
        RateCardComponent oneTimeComponent = null;
        RateCardComponent recurringComponent = null;
        // find the one time charge and recurring charge components
        for (RateCardComponent rcc : bundle.getRateCard().getRateCardComponents()) {
            if (rcc.isRecurring()) {
                recurringComponent = rcc;
            } else {
                oneTimeComponent = rcc;
            }
        }
        Revision futureRevision = channelService.getFutureRevision(null);
        // Charges for a missing component kind are not saved.
        if (oneTimeComponent != null) {
            for (RateCardCharge charge : oneTimeCharges) {
                charge.setRateCardComponent(oneTimeComponent);
                charge.setRevision(futureRevision);
                saveRateCardCharge(charge);
            }
        }
        if (recurringComponent != null) {
            for (RateCardCharge charge : recurringCharges) {
                charge.setRateCardComponent(recurringComponent);
                charge.setRevision(futureRevision);
                saveRateCardCharge(charge);
            }
        }
        // One cache clear for the future revision after all charges.
        clearReferencePriceBookCache(futureRevision);
    }

    /**
     * Decides whether the user may subscribe to the bundle under the combined bundle and resource
     * type constraint, checking the tenant owner and existing ACTIVE or NEW subscriptions.
     */
    @Override
    @Transactional
    public boolean validateBundleBusinessConstraints(final ProductBundle productBundle, final Tenant tenant, final User user,
            final ServiceResourceType resourceType) {
        ResourceConstraint resourceConstraint = ResourceConstraint.NONE;
        if (productBundle != null) {
            resourceConstraint = productBundle.getBusinessConstraint();
        }
        // The portal system user starts valid; the branches below only ever set isValid to true,
        // so that user fails only through the early false return.
        boolean isValid = userService.getSystemUser(Handle.PORTAL).equals(user);
        boolean isPerUserInResource = false;
        boolean isSingletonInResource = false;
        List<Subscription> subscriptions;

        // When a resourceType exists, combine its constraint with the bundle's constraint.
        if (resourceType != null) {
            // The stricter of the two constraints wins, in the order PER_USER, ACCOUNT, SINGLETON:
            // resource PER_USER with bundle SINGLETON gives SINGLETON, resource ACCOUNT with
            // bundle PER_USER stays ACCOUNT.
            resourceConstraint = resourceType.getConstraint();
            isPerUserInResource = resourceConstraint.equals(ResourceConstraint.PER_USER);
            isSingletonInResource = resourceConstraint.equals(ResourceConstraint.SINGLETON);
            if (productBundle != null) {
                // A constrained resource type rejects any bundle whose own constraint is null or
                // NONE.
                if (!resourceConstraint.equals(ResourceConstraint.NONE)
                        && (productBundle.getBusinessConstraint() == null || productBundle.getBusinessConstraint().equals(
                                ResourceConstraint.NONE))) {
                    return false;
                }
                // An unconstrained resource type defers to the bundle's constraint.
                if (resourceConstraint.equals(ResourceConstraint.NONE)) {
                    resourceConstraint = productBundle.getBusinessConstraint();
                } else {
                    if (resourceConstraint.equals(ResourceConstraint.PER_USER)) {
                        if (productBundle.getBusinessConstraint().equals(ResourceConstraint.ACCOUNT)
                                || productBundle.getBusinessConstraint().equals(ResourceConstraint.SINGLETON)) {
                            resourceConstraint = productBundle.getBusinessConstraint();
                        }
                    } else if (resourceConstraint.equals(ResourceConstraint.ACCOUNT)
                            && productBundle.getBusinessConstraint().equals(ResourceConstraint.SINGLETON)) {
                        resourceConstraint = productBundle.getBusinessConstraint();
                    }
                }
            }
        }
        // No constraint, or NONE, makes the bundle valid for anyone.
        if (resourceConstraint == null || resourceConstraint.equals(ResourceConstraint.NONE)) {
            // no constraint found for the bundle
            isValid = true;
        } else if (resourceConstraint.equals(ResourceConstraint.SINGLETON)) {
            // SINGLETON gathers the tenant's ACTIVE and NEW subscriptions to this bundle, plus
            // those to any bundle of the resource type when the resource itself is SINGLETON; only
            // the tenant owner with none of them is valid.
            subscriptions = new ArrayList<Subscription>();
            if (productBundle != null) {
                subscriptions = subscriptionDAO.getSubscriptionsByState(tenant, null, productBundle, null, null,
                        State.ACTIVE, null);
                subscriptions
                .addAll(subscriptionDAO.getSubscriptionsByState(tenant, null, productBundle, null, null, State.NEW, null));
            }
            if (isSingletonInResource) {
                subscriptions.addAll(subscriptionDAO.getSubscriptionsByState(tenant, null, null, null, null, State.ACTIVE,
                        resourceType));
                subscriptions.addAll(subscriptionDAO.getSubscriptionsByState(tenant, null, null, null, null, State.NEW,
                        resourceType));
            }
            if (user.equals(tenant.getOwner()) && (subscriptions == null || subscriptions.size() == 0)) {
                isValid = true;
            }
        } else if (resourceConstraint.equals(ResourceConstraint.ACCOUNT)) {
            // ACCOUNT allows only the tenant owner, with no subscription count.
            if (user.equals(tenant.getOwner())) {
                isValid = true;
            }
        } else if (resourceConstraint.equals(ResourceConstraint.PER_USER)) {
            // PER_USER gathers only this user's ACTIVE and NEW subscriptions, to the bundle and,
            // when the resource is PER_USER, to its resource type; the user is valid with none.
            subscriptions = new ArrayList<Subscription>();
            if (productBundle != null) {
                subscriptions = subscriptionDAO.getSubscriptionsByState(null, user, productBundle, null, null, State.ACTIVE,
                        null);
                subscriptions
                .addAll(subscriptionDAO.getSubscriptionsByState(null, user, productBundle, null, null, State.NEW, null));
            }
            if (isPerUserInResource) {
                subscriptions.addAll(subscriptionDAO.getSubscriptionsByState(null, user, null, null, null, State.NEW,
                        resourceType));
                subscriptions.addAll(subscriptionDAO.getSubscriptionsByState(null, user, null, null, null, State.ACTIVE,
                        resourceType));
            }
            if (subscriptions == null || subscriptions.size() == 0) {
                // user has no active or new subscriptions
                isValid = true;
            }
        }
        return isValid;
    }
    @Transactional
    public ProvisioningConstraint findProvisioningConstraint(String id) {
        // The id is parsed as a long, so non-numeric text throws NumberFormatException.
        return productBundleDAO.findProvisioningConstraint(Long.parseLong(id));
    }

    @Transactional(readOnly = true)
    public List<ProductBundleRevision> getProductBundleRevisions(ServiceInstance serviceInstance,
            ServiceResourceType serviceResourceType, Map<String, Set<String>> serviceDiscriminatorMap, Tenant tenant,
            Date date) {
        // The date argument does not enter the lookup; the tenant owner is used as the user, with
        // no filter map or locale.
        return getProductBundleRevisions(serviceInstance, serviceResourceType, serviceDiscriminatorMap, null, tenant.getOwner(),
                null);
    }

    @Override
    @Transactional(readOnly = true)
    public ProductBundleRevision getCurrentProductBundleRevisionForTenant(ProductBundle productBundle, Tenant tenant) {
        // Builds a detached copy of today's bundle revision on the tenant's source channel,
        // keeping only charges in the tenant's currency, rounded to that currency's default
        // fraction digits.
        ProductBundleRevision productBundleRevision = getProductBundleRevision(productBundle, new Date(), tenant
                .getSourceChannel());
        ProductBundleRevision productBundleRevisionForTenantCurrency = new ProductBundleRevision();
        productBundleRevisionForTenantCurrency.setEntitlements(productBundleRevision.getEntitlements());
        productBundleRevisionForTenantCurrency.setProductBundle(productBundleRevision.getProductBundle());
        productBundleRevisionForTenantCurrency.setProvisioningConstraints(productBundleRevision.getProvisioningConstraints());
        productBundleRevisionForTenantCurrency.setRevision(productBundleRevision.getRevision());
        List<RateCardCharge> rateCardCharges = new ArrayList<RateCardCharge>();
        for (RateCardCharge charge : productBundleRevision.getRateCardCharges()) {
            BigDecimal price = BigDecimal.ZERO;
            // Each charge is copied before rounding so the price on the revision's own charge is
            // not changed.
            RateCardCharge tenantCharge = new RateCardCharge(charge.getCurrencyValue(), charge.getCatalog(), charge.getPrice(),
                    null, null, null, charge.getRevision());
            tenantCharge.setRateCardComponent(charge.getRateCardComponent());
            RoundingMode roundingMode = null;
            // Charges in any other currency are left out of the result.
            if (tenantCharge.getCurrencyValue().equals(tenant.getCurrency())) {
                // The configured mode name is matched to a RoundingMode; an empty or unknown name
                // falls back to HALF_UP. Example: 12.345 in a two-digit currency with HALF_UP
                // becomes 12.35.
                String mode = config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_roundingMode_charge);
                if (StringUtils.isNotEmpty(mode)) {
                    roundingMode = getRoundingMode(mode);
                }
                if (roundingMode != null) {
                    price = tenantCharge.getPrice().setScale(tenant.getCurrency().getCurrency().getDefaultFractionDigits(),
                            roundingMode);
                } else {
                    price = tenantCharge.getPrice().setScale(tenant.getCurrency().getCurrency().getDefaultFractionDigits(),
                            RoundingMode.HALF_UP);
                }
                tenantCharge.setPrice(price);
                rateCardCharges.add(tenantCharge);
            }
        }
        productBundleRevisionForTenantCurrency.setRateCardCharges(rateCardCharges);
        return productBundleRevisionForTenantCurrency;
    }

    /**
     * Builds an in-memory, unsaved bundle revision with no revision, empty lists, localized name
     * and description, and a NONE charge type shown as Hours.
     */
    public ProductBundleRevision getUtilityBundle(ServiceInstance serviceInstance, Locale locale) {
        ProductBundleRevision productBundleRevision = new ProductBundleRevision();
        productBundleRevision.setEntitlements(new ArrayList<Entitlement>());
        productBundleRevision.setProvisioningConstraints(new ArrayList<ProvisioningConstraint>());
        productBundleRevision.setRateCardCharges(new ArrayList<RateCardCharge>());
        // the utility bundle has no revision
        productBundleRevision.setRevision(null);
        ProductBundle utilityBundle = new ProductBundle();
        utilityBundle.setServiceInstanceId(serviceInstance);
        utilityBundle.setDescription(messageSource.getMessage("launchvm.utility.bundle.description", null, locale));
        utilityBundle.setName(messageSource.getMessage("launchvm.utility.bundle.name", null, locale));
        RateCard rateCard = new RateCard();
        ChargeRecurrenceFrequency chargeType = new ChargeRecurrenceFrequency();
        chargeType.setName("NONE");
        chargeType.setDisplayName("Hours");
        rateCard.setChargeType(chargeType);
        utilityBundle.setRateCard(rateCard);
        productBundleRevision.setProductBundle(utilityBundle);
        return productBundleRevision;
    }
    /**
     * {@inheritDoc}
     */
    @Transactional
    public void addBundleToChannel(Channel channel, ProductBundle productBundle) {
        // The base is the reference catalog revision that the channel's future revision points to;
        // the bundle's charges are copied from there into the channel.
        Revision futureRevision = channelService.getFutureRevision(channel);
        ChannelRevision futureChannelRevision = channelService.getFutureChannelRevision(channel, false);
        ChannelRevision baseChannelRevision = channelService.getChannelRevision(null, channelService
                .getChannelReferenceCatalogRevision(channel, futureRevision).getReferenceCatalogRevision().getStartDate(), false);
        // A bundle already present in the channel's future revision, or one not published, is
        // skipped without writing anything.
        if (futureChannelRevision.getProductBundleRevisionsMap().get(productBundle) != null) {
            // Pending CatalogProductBundle change is there for this channel
            return;
        }
        if (!productBundle.getPublish()) {
            return;
        }
        // The catalog link is created in the future revision, then charges in the catalog's
        // supported currencies are copied, the catalog merged and the channel cache cleared from
        // the future start date.
        CatalogProductBundle catalogProductBundle = new CatalogProductBundle(channel.getCatalog(), productBundle, actorService
                .getActor());
        catalogProductBundle.setRevision(futureRevision);
        channelDAO.saveGenericEntity(catalogProductBundle);
        ProductBundleRevision productBundleRevision = baseChannelRevision.getProductBundleRevisionsMap().get(productBundle);
        copyBundleCharges(channel, productBundleRevision, channel.getCatalog().getSupportedCurrencyValuesByOrder());
        catalogDAO.merge(channel.getCatalog());
        channelService.clearCache(false, channel, futureRevision.getStartDate());
    }
    @Transactional
    public void addBundlesToChannel(Channel channel, List<ProductBundle> productBundles) {
        // Batch form of addBundleToChannel: revisions are resolved once and the catalog merge and
        // cache clear happen once after the loop.
        Revision futureRevision = channelService.getFutureRevision(channel);
        ChannelRevision futureChannelRevision = channelService.getFutureChannelRevision(channel, false);
        ChannelRevision baseChannelRevision = channelService.getChannelRevision(null, channelService
                .getChannelReferenceCatalogRevision(channel, futureRevision).getReferenceCatalogRevision().getStartDate(), false);
        for (ProductBundle productBundle : productBundles) {
            // Bundles already pending in the future revision or not published are skipped one by
            // one, not ending the loop.
            if (futureChannelRevision.getProductBundleRevisionsMap().get(productBundle) != null
                    || !productBundle.getPublish()) {
                // Pending CatalogProductBundle change is there for this channel, or the bundle is not published
                continue;
            }
            CatalogProductBundle catalogProductBundle = new CatalogProductBundle(channel.getCatalog(), productBundle, actorService
                    .getActor());
            catalogProductBundle.setRevision(futureRevision);
            channelDAO.saveGenericEntity(catalogProductBundle);
            ProductBundleRevision productBundleRevision = baseChannelRevision.getProductBundleRevisionsMap().get(productBundle);
            copyBundleCharges(channel, productBundleRevision, channel.getCatalog().getSupportedCurrencyValuesByOrder());
        }
        catalogDAO.merge(channel.getCatalog());
        channelService.clearCache(false, channel, futureRevision.getStartDate());
    }

    /**
     * Copies Charges from product bundle revision to channel
     */
    private void copyBundleCharges(Channel channel, ProductBundleRevision productBundleRevision,
            List<CurrencyValue> listSupportedCurrencies) {
        // Copies go into the channel's future revision and onto the channel's catalog, keeping the
        // original component, currency and price.
        List<RateCardCharge> rateCardCharges = productBundleRevision.getRateCardCharges();
        // inserting pending charges
        Revision revision = channelService.getFutureRevision(channel);
        for (RateCardCharge rcc : rateCardCharges) {
            // Currencies the channel's catalog does not support are not copied.
            if (!listSupportedCurrencies.contains(rcc.getCurrencyValue())) {
                // this currency is not supported by the channel
                // so skip charge insertion to channel rate card charges
                continue;
            }
            RateCardCharge newRateCardCharge = new RateCardCharge();
            newRateCardCharge.setCatalog(channel.getCatalog());
            newRateCardCharge.setRateCardComponent(rcc.getRateCardComponent());
            newRateCardCharge.setCurrencyValue(rcc.getCurrencyValue());
            newRateCardCharge.setPrice(rcc.getPrice());
            newRateCardCharge.setRevision(revision);
            // This timestamp is overwritten by saveRateCardCharge with the date from
            // dateTimeService.
            newRateCardCharge.setUpdatedAt(new Date());
            saveRateCardCharge(newRateCardCharge);
        }
    }
    /**
     * {@inheritDoc}
     */
    @Transactional
    public void updatePriceForBundle(ProductBundle productBundle, Channel channel, CurrencyValue currencyValue,
            BigDecimal rateCardCharge, Revision revision, boolean isRecurring) {
        // Delegates with cache clearing turned on.
        updatePriceForBundle(productBundle, channel, currencyValue, rateCardCharge, revision, isRecurring, true);
    }
    @Override
    @Transactional
    public void updatePriceForBundle(ProductBundle productBundle, Channel channel, CurrencyValue currencyValue,
            BigDecimal rateCardCharge, Revision revision, boolean isRecurring, boolean clearCache) {
        // A currency the channel's catalog does not support makes this a no-op; with a null
        // channel there is no currency check.
        if (channel != null && !channel.getCatalog().getSupportedCurrencyValuesByOrder().contains(currencyValue)) {
            // this currency is not supported by the channel
            // so skip charge insertion to channel rate card charges
            return;
        }
        Catalog catalog = null;
        if (channel != null) {
            catalog = channel.getCatalog();
        }
        List<RateCardCharge> rateCardCharges = new ArrayList<RateCardCharge>();
        boolean newEntryReuired = true;
        RateCardComponent rateCardComponent = null;
        // Nothing is written unless the channel's future revision contains the bundle.
        ChannelRevision channelRevision = channelService.getFutureChannelRevision(channel, false);
        if (channelRevision != null && channelRevision.getProductBundleRevisionsMap().get(productBundle) != null) {
            rateCardCharges = channelRevision.getProductBundleRevisionsMap().get(productBundle).getRateCardCharges();
            for (RateCardCharge charge : rateCardCharges) {
                // Only charges of the requested kind, recurring or one-time, are compared; the
                // last such charge seen supplies the component for a new entry.
                if (charge.getRateCardComponent().isRecurring() != isRecurring) {
                    // skip to compare if its not same component type (recurring)
                    continue;
                }
                rateCardComponent = charge.getRateCardComponent();
                // For the first charge in the currency: an equal price, by BigDecimal.equals,
                // needs no new entry; the same revision means the price is updated in place.
                // Example: existing 10 in revision R1; 12 with R1 edits in place, 12 with R2
                // inserts a new charge, 10 does nothing.
                if (charge.getCurrencyValue().equals(currencyValue)) {
                    if (charge.getPrice().equals(rateCardCharge)) {
                        newEntryReuired = false;
                    }
                    if (charge.getRevision().equals(revision)) {
                        charge.setPrice(rateCardCharge);
                        charge.setUpdatedBy(actorService.getActor());
                        charge.setUpdatedAt(dateTimeService.getCurrentDate());
                        channelDAO.saveGenericEntity(charge);
                        newEntryReuired = false;
                    }
                    break;
                }
            }
            if (newEntryReuired) {
                RateCardCharge charge = new RateCardCharge(rateCardComponent, currencyValue, catalog, rateCardCharge, "",
                        actorService.getActor(), actorService.getActor(), revision);
                channelDAO.saveGenericEntity(charge);
            }
            // A null channel clears the reference cache; a channel clears only with a non-null
            // revision, from its start date.
            if (clearCache) {
                if (channel == null)
                    clearReferencePriceBookCache(null);
                else if (revision != null)
                    channelService.clearCache(false, channel, revision.getStartDate());
            }
            return;
        }
    }
    /**
     * List anonymous product bundle revisions.
     * 
     * @param serviceInstance the service instance
     * @param serviceResourceType the service resource type
     * @param serviceDiscriminatorMap the service discriminator map
     * @param filterDiscriminatorMap the filter discriminator map
     * @param user the user
     * @param locale the locale
     * @param channel the channel
     * @param currency the currency
     * @return the list
     */
    @Transactional
    public List<ProductBundleRevision> listAnonymousProductBundleRevisions(ServiceInstance serviceInstance,
            ServiceResourceType serviceResourceType, Map<String, Set<String>> serviceDiscriminatorMap,
            Map<String, Set<String>> filterDiscriminatorMap, User user, Locale locale, Channel channel, CurrencyValue currency) {
        // Bundles are listed only when the public catalog display setting is the text "true",
        // using the channel's current revision and excluding future bundles; otherwise the list is
        // empty.
        Revision channelRevision = channelService.getCurrentRevision(channel);
        List<ProductBundleRevision> productBundleRevisions = new ArrayList<ProductBundleRevision>();
        if (config.getValue(Names.com_pelvaro_cpbm_public_catalog_display).equals("true")) {
            productBundleRevisions = getProductBundleRevisions(serviceInstance, serviceResourceType, serviceDiscriminatorMap,
                    filterDiscriminatorMap, user, locale, channel, currency, channelRevision, false);
        }
        return productBundleRevisions;
    }
    @Transactional
    public void updateProvisioningConstraints(ProductBundle productBundle, String provisionConstraintId,
            AssociationType associationType, String componentName, String componentValue, String componentValueName) {
        Revision futureRevision = channelService.getFutureRevision(null);
        // An id of "-1" means create a new constraint in the future revision; any other id edits
        // an existing one.
        if (!provisionConstraintId.equals("-1")) {
            ProvisioningConstraint provisioningConstraint = findProvisioningConstraint(provisionConstraintId);
            // Only a change of association is acted on; the same association leaves everything as
            // is.
            if (!provisioningConstraint.getAssociation().equals(associationType)) {
                // A constraint from an earlier revision is kept; the new association goes in as a
                // fresh constraint, and a copy of the old one flagged removedBy marks its removal,
                // both in the future revision.
                if (!provisioningConstraint.getRevision().equals(futureRevision)) {
                    ProvisioningConstraint newProvisioningConstraint = new ProvisioningConstraint(componentName,
                            associationType, componentValue, provisioningConstraint.getProductBundle());
                    newProvisioningConstraint.setComponentValueDisplayName(componentValueName);
                    newProvisioningConstraint.setRevision(futureRevision);
                    save(newProvisioningConstraint);
                    ProvisioningConstraint cloneOfOldProvisioningConstraint = new ProvisioningConstraint(provisioningConstraint.getComponentName(), provisioningConstraint.getAssociation(), provisioningConstraint.getValue(),
                            provisioningConstraint.getProductBundle());
                    cloneOfOldProvisioningConstraint.setComponentValueDisplayName(provisioningConstraint.getComponentValueDisplayName());
                    cloneOfOldProvisioningConstraint.setRevision(futureRevision);
                    cloneOfOldProvisioningConstraint.setRemovedBy(actorService.getActor());
                    save(cloneOfOldProvisioningConstraint);
                } else {
                    // A constraint already in the future revision just gets the new association.
                    provisioningConstraint.setAssociation(associationType);
                    save(provisioningConstraint);
                }
            }
        } else {
            ProvisioningConstraint provisioningConstraint = new ProvisioningConstraint(componentName, associationType,
                    componentValue, productBundle);
            provisioningConstraint.setRevision(futureRevision);
            provisioningConstraint.setComponentValueDisplayName(componentValueName);
            save(provisioningConstraint);
        }
    }
    @Transactional
    public void removeProvisioningConstraints(List<ProvisioningConstraint> provisioningConstraints,
            List<String> provisioningConstraintsIdList, ProductBundle productBundle) {
        Revision futureRevision = channelService.getFutureRevision(null);
        // Every constraint whose id, as text, is not in the keep-list is removed: one in the
        // future revision is flagged removedBy, otherwise a flagged copy is written into the
        // future revision.
        for (ProvisioningConstraint provisioningConstraint : provisioningConstraints) {
            if (!provisioningConstraintsIdList.contains(provisioningConstraint.getId().toString())) {
                if (provisioningConstraint.getRevision().equals(futureRevision)) {
                    provisioningConstraint.setRemovedBy(actorService.getActor());
                    save(provisioningConstraint);
                } else {
                    ProvisioningConstraint newProvisioningConstraint = new ProvisioningConstraint(provisioningConstraint
                            .getComponentName(), provisioningConstraint.getAssociation(), provisioningConstraint.getValue(),
                            productBundle);
                    newProvisioningConstraint.setComponentValueDisplayName(provisioningConstraint.getComponentValueDisplayName());
                    newProvisioningConstraint.setRevision(futureRevision);
                    newProvisioningConstraint.setRemovedBy(actorService.getActor());
                    save(newProvisioningConstraint);
                }
            }
        }
    }

    @Transactional
    public Map<Subscription, ProductBundleRevision> getSubscriptionProductBundleRevisionByServiceInstance(
            String serviceInstaceUuid, String resourceType, Tenant effectiveTenant, User effectiveUser) {
        // Maps each ACTIVE subscription of the user in the service instance to its bundle revision
        // in the tenant's currency, when the bundle has a resource type, the subscription has no
        // active handle and its resource type name matches, ignoring case.
        Map<Subscription, ProductBundleRevision> subscriptionProductBundleRevisionMap = new HashMap<Subscription, ProductBundleRevision>();
        ServiceInstance serviceInstance = connectorConfigurationManager.getInstanceByUUID(serviceInstaceUuid);
        List<Subscription> subscriptions = subscriptionService.findAllSubscriptionsByState(null, effectiveUser, serviceInstance,
                null, 0, 0, State.ACTIVE);
        for (Subscription subscription : subscriptions) {
            if (subscription.getProductBundle() != null && subscription.getProductBundle().getResourceType() != null
                    && subscription.getActiveHandle() == null
                    && subscription.getResourceType().getResourceTypeName().equalsIgnoreCase(resourceType)) {
                ProductBundleRevision productBundleRevision = getCurrentProductBundleRevisionForTenant(
                        subscription.getProductBundle(), effectiveTenant);
                subscriptionProductBundleRevisionMap.put(subscription, productBundleRevision);
            }
        }
        return subscriptionProductBundleRevisionMap;
    }

    @Transactional(readOnly = true)
    public List<Product> getAllowedProductsForEntitlementsInProductBundle(ProductBundle productBundle, Date date, Channel channel) {
        // Lists every product in the channel revision at the date, each a copy flagged with
        // whether unlimited entitlement is allowed, then drops products the bundle already
        // entitles.
        List<Product> products = new ArrayList<Product>();
        List<Entitlement> entitlements = listEntitlements(productBundle, date, channel, null, null);
        List<ProductRevision> productRevisions = channelService.getChannelRevision(channel, date, false).getProductRevisions();
        for (ProductRevision productRevision : productRevisions) {
            boolean unlimitedAllow = isUnlimitedAllowInProductBundle(productBundle, productRevision);
            Product product = null;
            try {
                // Copies keep the original id and service instance; if cloning is unsupported the
                // original product is used, without the flag set.
                product = (Product) productRevision.getProduct().clone();
                product.setId(productRevision.getProduct().getId());
                product.setAllowedUnlimitedEntitlement(unlimitedAllow);
                product.setServiceInstance(productRevision.getProduct().getServiceInstance());
            } catch (CloneNotSupportedException e) {
                product = productRevision.getProduct();
            }
            products.add(product);
        }
        // Removal matches by equals against the product copies in the list.
        if (entitlements != null) {
            for (Entitlement entitlement : entitlements) {
                products.remove(entitlement.getProduct());
            }
        }
        return products;
    }

    @Transactional(readOnly = true)
    public List<Entitlement> listEntitlements(ProductBundle productBundle, Date date, Channel channel, Integer currentPage,
            Integer perPage) {
        // perPage defaults to 14. Page 2 of 20 entitlements spans indices 14 to 20, giving 6; a
        // page starting past the end gives an empty list, and a null or non-positive page or
        // perPage returns all.
        List<Entitlement> entitlements = new ArrayList<Entitlement>();
        List<Entitlement> entitlementSet = getProductBundleRevision(productBundle, date, channel).getEntitlements();
        if (perPage == null) {
            perPage = 14;
        }
        if (currentPage != null && currentPage > 0 && perPage > 0) {
            if (entitlementSet.size() >  (currentPage-1)*perPage) {
                int startIndex = (currentPage - 1) * perPage;
                int endIndex;
                if (entitlementSet.size() >=  currentPage* perPage) {
                    endIndex = currentPage * perPage;
                } else {
                    endIndex = entitlementSet.size();
                }
                entitlements = new ArrayList<Entitlement>(entitlementSet).subList(startIndex, endIndex);
            }
        } else {
            entitlements = new ArrayList<Entitlement>(entitlementSet);
        }
        List<Entitlement> entitlementsToBeReturn = new ArrayList<Entitlement>();
        for (Entitlement entitlement : entitlements) {
            Entitlement entitlementTobeAdded = null;
            // Each entitlement is cloned with the unlimited flag for its product's revision at the
            // date; if cloning fails the original is returned without the flag.
            ProductRevision productRevision = productService.getProductRevision(entitlement.getProduct(), date, channel);
            boolean unlimitedAllow = isUnlimitedAllowInProductBundle(productBundle, productRevision);
            try {
                entitlementTobeAdded = (Entitlement) entitlement.clone();
                entitlementTobeAdded.setId(entitlement.getId());
                entitlementTobeAdded.setAllowedUnlimitedEntitlement(unlimitedAllow);
            } catch (CloneNotSupportedException e) {
                entitlementTobeAdded = entitlement;
            }
            if (entitlementTobeAdded != null) {
                entitlementsToBeReturn.add(entitlementTobeAdded);
            }
        }
        return entitlementsToBeReturn;
    }

    /**
     * False when the bundle or product revision is null, the product is removed, or the bundle has
     * no resource type. Otherwise true unless a mediation rule's usage type has no generated
     * usages or any generated usage names a different resource type; a product with no mediation
     * rules allows unlimited.
     */
    public boolean isUnlimitedAllowInProductBundle(ProductBundle productBundle, ProductRevision productRevision) {
        boolean unlimitedAllow = true;
        if (productBundle != null && productRevision != null && productRevision.getProduct().getRemoved() == null) {
            List<MediationRule> mediationRules = productRevision.getMediationRules();
            if (productBundle.getResourceType() != null) {
                for (MediationRule mediationRule : mediationRules) {
                    List<ServiceResourceTypeGeneratedUsage> serviceResourceTypeGeneratedUsages = mediationRule.getServiceUsageType()
                            .getServiceResourceTypeGeneratedUsages();
                    if (serviceResourceTypeGeneratedUsages == null || serviceResourceTypeGeneratedUsages.size() == 0) {
                        unlimitedAllow = false;
                        break;
                    } else {
                        for (ServiceResourceTypeGeneratedUsage serviceResourceTypeGeneratedUsage : serviceResourceTypeGeneratedUsages) {
                            if (!serviceResourceTypeGeneratedUsage.getServiceResourceType().getResourceTypeName().equals(
                                    productBundle.getResourceType().getResourceTypeName())) {
                                unlimitedAllow = false;
                                break;
                            }
                        }
                        if (!unlimitedAllow) {
                            break;
                        }
                    }
                }
            } else {
                unlimitedAllow = false;
            }
        } else {
            return false;
        }
        return unlimitedAllow;
    }

    /**
     * The name is matched case-insensitively; an unknown or null name yields null.
     */
    private RoundingMode getRoundingMode(String roundingModeString) {
        try {
            return RoundingMode.valueOf(roundingModeString.toUpperCase());
        } catch (Exception e) {
            return null;
        }
    }
}
