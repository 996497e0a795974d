/*
 * Turns a batch of raw usage records into per-product usage entries by matching each record
 * against the mediation rules of the tenant's channel catalog revision. mediate walks the batch,
 * resolves each record's service instance and usage type, and skips records with an unactivated
 * subscription, an unknown tenant or a removed tenant. It passes each remaining record to
 * getAllProducts, which fetches and caches rules, filters them by catalog membership and
 * discriminators, and builds entries through addProductUsageTypeObj. preProcess clears the two
 * instance-level collections, mediate fills them, and postProcess reports them, so a run calls
 * them in that order; these fields are shared by every call on the instance.
 */
package com.galvedex.component.usage.mediation;

import com.pelvaro.cpbm.platform.model.ProductUsageData;
import com.pelvaro.cpbm.platform.model.UsageAttribute;
import com.pelvaro.cpbm.platform.model.UsageData;
import com.galvedex.event.MissingProductEvent;
import com.galvedex.event.PortalEvent;
import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.internal.service.UsageService;
import com.galvedex.model.ChannelReferenceCatalogRevision;
import com.galvedex.model.ChannelRevision;
import com.galvedex.model.Entitlement;
import com.galvedex.model.MediationRule;
import com.galvedex.model.MediationRuleDiscriminator;
import com.galvedex.model.Product;
import com.galvedex.model.ProductBundleRevision;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceUsageType;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.persistence.ServiceInstanceDao;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.ChannelService;
import com.galvedex.service.DateTimeService;
import com.galvedex.service.MediationStrategy;
import com.galvedex.service.ProductService;
import com.galvedex.service.TenantService;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.exceptions.MediationException;
import com.galvedex.service.impl.AbstractService;
import com.galvedex.utils.BillingActivityWriter;
import com.galvedex.utils.DateUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implements Mediation for usage Data with brute force approach, that is, to look out for product specific rules evaluation for every usage data.
 */
public class DefaultMediationStrategy extends AbstractService implements MediationStrategy {

    private Logger logger = Logger.getLogger(getClass());

    @Autowired
    private UsageService usageService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private ChannelService channelService;
    
    @Autowired
    private Configuration config;
    
    @Autowired
    private SubscriptionService subscriptionService;

    @Autowired
    private ServiceInstanceDao serviceInstanceDao;
    
    @Autowired
    private BillingAdminService billingAdminService;

    @Autowired
    private DateTimeService dateTimeService;

    @Autowired
    private ProductService productService;

    /**
     * Reference ids of usage records that reached rule matching but produced no product;
     * postProcess publishes them and preProcess clears them.
     */
    Set<String> usageDataWithoutAnyProduct = new HashSet<String>();

    /**
     * Tenant id as Key, Set of usageData ids as Value map used for holding map of tenant id against its un
     * processed usageData(UnprocessedUsageData(removed tenant usageData))
     */
    Map<Long, Set<Long>> unprocessTenantTousageDataMap = new HashMap<Long, Set<Long>>();

    /**
     * Output is a LinkedHashMap, so entries keep batch order; skipped records get no entry, and a
     * record with no matching product maps to an empty list.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<UsageData, List<ProductUsageData>> mediate(List<UsageData> usageData) {

        Map<UsageData, List<ProductUsageData>> productUsageData = new LinkedHashMap<UsageData, List<ProductUsageData>>();
        // The five maps below are caches that live for one call; they are shared with
        // getAllProducts so lookups repeat at most once per key per batch.
        Map<String, ServiceInstance> serviceInstanceIdMap = new HashMap<String, ServiceInstance>();
        Map<String, ServiceUsageType> serviceInstanceUsageTypeMap = new HashMap<String, ServiceUsageType>();
        Map<String, List<MediationRule>> revisionMediatonMap = new HashMap<String, List<MediationRule>>();
        Map<Long, Product> productMap = new HashMap<Long, Product>();
        Map<Long, AccountStatement> tenantAccountStatementMap = new HashMap<Long, AccountStatement>();

        for (UsageData currentUsageData : usageData) {
            try {
                // A record whose subscription exists but has no activation date is skipped; a
                // record with no subscription at all still continues.
                Subscription subscription = subscriptionService.locateSubscriptionByResourceHandle(
                        currentUsageData.getResourceHandle(), currentUsageData.getServiceInstanceUuid(),
                        currentUsageData.getResourceType());
                if(subscription != null &&  subscription.getActivationDate() == null ){
                    continue;
                }
                if (currentUsageData != null && currentUsageData.getTenantId() != null) {
                    // The service instance and its usage types are loaded once per instance uuid
                    // per batch; usage types are keyed by uuid text followed directly by the usage
                    // type name, e.g. "abc" + "CPU" gives "abcCPU".
                    if (serviceInstanceIdMap.get(currentUsageData.getServiceInstanceUuid()) == null) {
                        ServiceInstance serviceInstance =serviceInstanceDao.getServiceInstance(currentUsageData
                            .getServiceInstanceUuid());
                        serviceInstanceIdMap.put(currentUsageData.getServiceInstanceUuid(), serviceInstance);
                        for (ServiceUsageType serviceUsageType : serviceInstance.getService().getServiceUsageTypes()) {
                            serviceInstanceUsageTypeMap.put(currentUsageData.getServiceInstanceUuid().toString()
                                    + serviceUsageType.getUsageTypeName(), serviceUsageType);
                        }
                    }
                    // Records whose type is not one of the instance's service usage types are
                    // dropped without an output entry or a log line.
                    if (serviceInstanceUsageTypeMap.get(currentUsageData.getServiceInstanceUuid().toString()
                            + currentUsageData.getType()) != null) {
                        Tenant tenant = tenantService.getTenantByParam("id", currentUsageData.getTenantId(),
                                true);

                        if (tenant == null) {
                            logger.error("### Skipping usage No tenant found with tenant id:"
                                    + currentUsageData.getTenantId());
                            continue;
                        } else if (tenant.getRemoved() != null) {
                            Set<Long> usageDataNotProcessed = unprocessTenantTousageDataMap.get(tenant.getId());
                            if (usageDataNotProcessed == null) {
                                // A TreeSet keeps the ids sorted, so the warning in postProcess
                                // lists them in order.
                                usageDataNotProcessed = new TreeSet<Long>();
                            }
                            usageDataNotProcessed.add(currentUsageData.getId());
                            unprocessTenantTousageDataMap.put(tenant.getId(), usageDataNotProcessed);
                            continue;
                        }

                        List<ProductUsageData> individualPUD = getAllProducts(currentUsageData, serviceInstanceIdMap
                                .get(currentUsageData.getServiceInstanceUuid()), serviceInstanceUsageTypeMap
                                .get(currentUsageData.getServiceInstanceUuid().toString() + currentUsageData.getType()),
                                revisionMediatonMap, productMap, tenantAccountStatementMap, tenant);
                        // An empty list is still stored, so the record appears in the output; its
                        // reference id is also kept for the missing-product event.
                        if (individualPUD == null || individualPUD.size() == 0) {
                            usageDataWithoutAnyProduct.add(currentUsageData.getReferenceId());
                            individualPUD = new ArrayList<ProductUsageData>();
                        }
                        productUsageData.put(currentUsageData, individualPUD);
                    }
                }
            } catch (Exception e) {
                // Any failure aborts the whole batch, wrapping the cause together with the record
                // that triggered it.
                throw new MediationException("#### caught Exception While Mediation for usagedata:" + currentUsageData, e);
            }
        }
        return productUsageData;
    }

    @SuppressWarnings("unchecked")
    private List<ProductUsageData> getAllProducts(UsageData usageData, ServiceInstance serviceInstance,
            ServiceUsageType serviceUsageType, Map<String, List<MediationRule>> revisionMediatonMap,
            Map<Long, Product> productMap, Map<Long, AccountStatement> tenantAccountStatementMap, Tenant tenant) {
        logger.debug(" ### usage data reference id : " + usageData.getReferenceId());
        // Rule lookup starts from the day before the current date, passed through
        // DateUtils.setMaxTime, and uses the statement found for that date.
        Date date = DateUtils.setMaxTime(DateUtils.minusOneDay(dateTimeService.getCurrentDate()));
        
        AccountStatement accountStatement = billingAdminService.getAccountStatement(tenant, date);
        // When no statement exists for that date or it is already POSTED, the provisional
        // statement is used and the lookup date moves to the current date.
        if(accountStatement==null || accountStatement.getState().equals(AccountStatement.State.POSTED)) {
            accountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);
            date = dateTimeService.getCurrentDate();
        }
        
        // Only the first statement seen for a tenant in this batch is kept; addProductUsageTypeObj
        // reads billing dates from this map, not from the local variable.
        if (tenantAccountStatementMap.get(usageData.getTenantId()) == null) {
            tenantAccountStatementMap.put(usageData.getTenantId(), accountStatement);
        }
        List<MediationRule> mediationStrategyRules = new ArrayList<MediationRule>();

        // If the tenant's channel has no revision at the date, the rule list stays empty and the
        // record yields no products.
        ChannelRevision channelRevision = channelService.getChannelRevision(tenant.getSourceChannel(), date, false);

        if (channelRevision != null) {
            // as in the channel's catalog, an unlinked revision reads the reference catalog's current one
            ChannelReferenceCatalogRevision channelReferenceCatalogRevision = channelService
                    .getChannelReferenceCatalogRevision(tenant.getSourceChannel(), channelRevision.getRevision());
            Revision refRevision = channelReferenceCatalogRevision != null ? channelReferenceCatalogRevision
                    .getReferenceCatalogRevision() : channelService.getCurrentRevision(null);
            // Rules are cached under "usageTypeId:instanceUuid:revisionId", e.g. "7:abc:12", so
            // records sharing these three values query the usage service once.
            mediationStrategyRules = revisionMediatonMap.get(serviceUsageType.getId() + ":" + serviceInstance.getUuid()
                    + ":" + refRevision.getId());
            if (mediationStrategyRules == null) {
                mediationStrategyRules = usageService.findMediationStrategyParamByUsageType(serviceUsageType,
                        serviceInstance, refRevision);
                revisionMediatonMap.put(serviceUsageType.getId() + ":" + serviceInstance.getUuid() + ":"
                        + refRevision.getId(), mediationStrategyRules);
            }
        }

        List<ProductUsageData> productUsageList = new ArrayList<ProductUsageData>();
        ProductUsageData productUsageData = null;
        if (mediationStrategyRules != null && mediationStrategyRules.size() != 0) {

            for (MediationRule rule : mediationStrategyRules) {

                logger.trace("Getting product for Rule " + rule.getId());

                // A rule applies only if its product is in the channel revision and is either not
                // replaced or the rule's revision precedes the one that removed it; e.g. rule
                // revision 5 with removal at 8 is kept, rule revision 9 is dropped.
                if (channelRevision != null
                        && channelRevision.getProductRevisionsMap().get(rule.getProduct()) != null
                        && (!rule.getProduct().getIsReplaced()
                                || rule.getRevision().getId() < rule.getProduct().getRemovedInRevision().getId())) {

                    if (validateMediationRule(rule, usageData)) {

                        productMap.put(rule.getProduct().getId(), rule.getProduct());
                        productUsageData = addProductUsageTypeObj(usageData, rule.getProduct(), rule, serviceUsageType,
                                tenantAccountStatementMap);

                        productUsageList.add(productUsageData);
                        
                        // The billing activity line is written only when the configuration value
                        // is "Y", compared ignoring case.
                        if("Y".equalsIgnoreCase(config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_generateBillingActivity))) {
                             BillingActivityWriter.writeln("Product Usage Data - "+productUsageData.toString());
                        }   
                    }
                }
            }
        }
        return productUsageList;
    }

    /**
     * A rule without discriminators matches every record; otherwise its discriminators are grouped
     * by name and all groups must pass.
     */
    private boolean validateMediationRule(MediationRule mediationRule, UsageData usageData) {

        Set<MediationRuleDiscriminator> mediationRuleDiscriminators = mediationRule.getMediationRuleDiscriminators();
        if (mediationRuleDiscriminators != null && mediationRuleDiscriminators.size() != 0) {

            Map<String, Set<MediationRuleDiscriminator>> discMap = groupMediationRuleDiscriminatorsIntoMap(mediationRuleDiscriminators);

            return validateMediationDiscriminatorList(discMap, usageData);
        }

        return true;
    }

    /**
     * Each discriminator name must pass (AND across names); within a name, any EQUAL_TO match
     * passes, while a NOT_EQUAL_TO whose value equals the attribute fails the name at once.
     */
    private boolean validateMediationDiscriminatorList(
            Map<String, Set<MediationRuleDiscriminator>> mediationRuleDiscriminatorMap, UsageData usageData) {

        boolean validRule = false;

        for (String mediationDiscriminatorName : mediationRuleDiscriminatorMap.keySet()) {

            // A record missing the attribute, or having a null value for it, fails the rule
            // immediately.
            UsageAttribute usageAttribute = usageData.getAttribute(mediationDiscriminatorName);
            // Reset for each name so a pass on an earlier name does not carry over.
            validRule = false;
            if (usageAttribute != null && usageAttribute.getValue() != null) {

                // Example: discriminators region EQUAL_TO east and region EQUAL_TO west with
                // attribute west give true; region NOT_EQUAL_TO west with attribute west gives
                // false.
                for (MediationRuleDiscriminator mediationRuleDiscriminator : mediationRuleDiscriminatorMap
                        .get(mediationDiscriminatorName)) {

                    if (mediationRuleDiscriminator.getOperator()
                            .equals(MediationRuleDiscriminator.Operator.EQUAL_TO)) {
                        if (mediationRuleDiscriminator.getDiscriminatorValue().equals(usageAttribute.getValue())) {
                            validRule = true;
                            break;
                        }
                    } else if (mediationRuleDiscriminator.getOperator().equals(
                            MediationRuleDiscriminator.Operator.NOT_EQUAL_TO)) {
                        if (mediationRuleDiscriminator.getDiscriminatorValue().equals(usageAttribute.getValue())) {
                            validRule = false;
                            break;
                        } else {
                            validRule = true;
                        }
                    } else {
                        // Operators other than EQUAL_TO and NOT_EQUAL_TO leave the flag unchanged,
                        // so a name with only such operators fails.
                        continue;
                    }
                }
                // The first failing name stops the loop and the method returns false.
                if (validRule != true) {
                    break;
                }
            } else {
                return false;
            }
        }
        return validRule;
    }

    /**
     * Groups discriminators by the name of their service discriminator, the same name used to read
     * the usage attribute.
     */
    private Map<String, Set<MediationRuleDiscriminator>> groupMediationRuleDiscriminatorsIntoMap(
            Set<MediationRuleDiscriminator> mediationRuleDiscriminators) {

        Map<String, Set<MediationRuleDiscriminator>> mediationRuleDiscriminatorMap = new HashMap<String, Set<MediationRuleDiscriminator>>();

        for (MediationRuleDiscriminator mediationRuleDiscriminator : mediationRuleDiscriminators) {

            Set<MediationRuleDiscriminator> mediationRuleDiscriminatorSet = mediationRuleDiscriminatorMap
                    .get(mediationRuleDiscriminator.getServiceDiscriminator().getDiscriminatorName());
            if (mediationRuleDiscriminatorSet == null) {
                mediationRuleDiscriminatorSet = new HashSet<MediationRuleDiscriminator>();
                mediationRuleDiscriminatorSet.add(mediationRuleDiscriminator);
                mediationRuleDiscriminatorMap.put(mediationRuleDiscriminator.getServiceDiscriminator()
                        .getDiscriminatorName(), mediationRuleDiscriminatorSet);
            } else {
                mediationRuleDiscriminatorSet.add(mediationRuleDiscriminator);
            }
        }
        return mediationRuleDiscriminatorMap;
    }

    private ProductUsageData addProductUsageTypeObj(UsageData usageData, Product product, MediationRule rule,
            ServiceUsageType serviceUsageType, Map<Long, AccountStatement> tenantAccountStatementMap) {

        // The entry starts from the usage record and then receives product, unit, quantity,
        // subscription and billing period fields.
        ProductUsageData prodUsageData = new ProductUsageData(usageData);
        prodUsageData.setProductId(product.getId());
        prodUsageData.setUsageUnit(serviceUsageType.getServiceUsageTypeUom().getName());

        // Daily usage is the raw number divided by the factor; e.g. raw 48 with factor 24 gives
        // 2.0, and an EXCLUDE rule turns that into -2.0.
        BigDecimal conversionFactor = productService.getConversionFactor(rule.getConversionFactor(),rule.isMonthly());
        
        // adding daily usage
        prodUsageData.setDailyUsage(new Double(usageData.getRawNumber().doubleValue())
                / conversionFactor.doubleValue());

        if (rule.getOperator().equals(MediationRule.Operator.EXCLUDE)) {
            prodUsageData.setDailyUsage(prodUsageData.getDailyUsage() * -1.0);
        }
        
        // The subscription is looked up again with the same handle, uuid and type that mediate
        // used.
        Subscription subscription = subscriptionService.locateSubscriptionByResourceHandle(
                usageData.getResourceHandle(), usageData.getServiceInstanceUuid(), usageData.getResourceType());
        if (subscription != null) {
            prodUsageData.setSubscriptionId(subscription.getId());
            AccountStatement accountStatement = tenantAccountStatementMap.get(usageData.getTenantId());
            // The unlimited flag is set only when the tenant's statement is cached and the bundle
            // entitlement check succeeds.
            if(accountStatement!=null && hasUnlimetedEntitlement(subscription, product,accountStatement)) {
                prodUsageData.setHasUnlimitedEntitlement(true);
            }
        }
        if (usageData.getTenantId() != null) {
            // getAllProducts stores this tenant's statement in the map before calling here, so the
            // lookup is filled for the tenant being mediated.
            AccountStatement accountStatement = tenantAccountStatementMap.get(usageData.getTenantId());
            prodUsageData.setBillingStartDate(accountStatement.getBillingPeriodStartDate());
            prodUsageData.setBillingEndDate(accountStatement.getBillingPeriodEndDate());
            prodUsageData.setBillingSeq(accountStatement.getId());
        }
        return prodUsageData;
    }

    @Override
    public void preProcess() {
        // Must run before mediate so ids from an earlier run are not reported again.
        this.usageDataWithoutAnyProduct.clear();
        this.unprocessTenantTousageDataMap.clear();
    }

    @Override
    public void postProcess() {
        if (usageDataWithoutAnyProduct.size() > 0) {
            logger.debug("### Product were not found for usage:" + usageDataWithoutAnyProduct);
            // Publishes one event carrying every reference id that matched no product in the run.
            context.publishEvent(new PortalEvent(usageDataWithoutAnyProduct, actorService.getActor(),
                    new MissingProductEvent(usageDataWithoutAnyProduct)));
        }
        for (Map.Entry<Long, Set<Long>> entry : this.unprocessTenantTousageDataMap.entrySet()) {
            logger.warn("Mediation not done for removed tenant id:" + entry.getKey() + " for usageData ids:"
                    + entry.getValue());
        }
        // Only the removed-tenant map is cleared here; the productless set stays until the next
        // preProcess.
        this.unprocessTenantTousageDataMap.clear();
    }
    
    /**
     * Checks whether the subscription's bundle grants the product an unlimited entitlement in the
     * catalog revision that applies to the billing period.
     */
    private boolean hasUnlimetedEntitlement(Subscription subscription, Product product, AccountStatement accountStatement) {

        boolean unlimentedEntitlement = false;
        
        if (subscription != null && subscription.getProductBundle() != null) {

            ChannelRevision channelRevision = null;

            Tenant tenant = subscription.getTenant();

            // An activation strictly inside the billing period reads the channel revision at the
            // activation date; otherwise the current channel revision is used.
            if (subscription.getActivationDate().before(accountStatement.getBillingPeriodEndDate())
                    && subscription.getActivationDate().after(accountStatement.getBillingPeriodStartDate())) {
                channelRevision = channelService.getChannelRevision(tenant.getSourceChannel(), subscription
                        .getActivationDate(), true);
            } else {
                channelRevision = channelService.getCurrentChannelRevision(tenant.getSourceChannel(), true);
            }

            ProductBundleRevision productBundleRevision = channelRevision
                    .getProductBundleRevisionsMap().get(subscription.getProductBundle());
            // A bundle absent from the chosen revision yields false.
            if(productBundleRevision==null) {
                return unlimentedEntitlement;
            }

            for (Entitlement entitlement : productBundleRevision.getEntitlements()) {
                if (entitlement.getProduct().equals(product)) {
                    // An included-units value of -1 on the product's entitlement sets the flag and
                    // ends the search.
                    if (entitlement.getIncludedUnits() == -1) {
                        unlimentedEntitlement = true;
                        break;
                    }
                }
            }
        }

        return unlimentedEntitlement;
    }

}
