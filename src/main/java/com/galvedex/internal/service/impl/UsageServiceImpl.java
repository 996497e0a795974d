/*
 * Reads and writes usage records for billing and reporting: month-to-date tenant and user usage,
 * daily usage, raw usage data, mediation configuration and rules, and per-instance usage markers.
 * Most methods hand straight off to a DAO, and the paginated variants build their SearchParams
 * through one shared helper. The aggregated product usage path starts at a public entry point that
 * fixes the fetch level and runs through one private method. That method validates the date, sort
 * key and service instance, loads raw rows from the user daily usage DAO, and merges them per
 * product code into ProductUsage objects with a currency code. resetUsage zeroes the current
 * period's tenant and user records using this class's own getters and save methods.
 */
package com.galvedex.internal.service.impl;

import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.pelvaro.cpbm.platform.model.UsageData;
import com.pelvaro.cpbm.platform.persistence.UsageDataDAO;
import com.galvedex.internal.service.ActorService;
import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.internal.service.UsageService;
import com.galvedex.model.MediationConfiguration;
import com.galvedex.model.MediationRule;
import com.galvedex.model.Product;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceUsageMarker;
import com.galvedex.model.ServiceUsageType;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.MediationConfigurationDAO;
import com.galvedex.persistence.MediationRuleDAO;
import com.galvedex.persistence.ServiceInstanceUsageMarkerDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.DateTimeService;
import com.galvedex.service.ProductService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.galvedex.service.billing.BillingService;
import com.galvedex.service.exceptions.UsageServiceException;
import com.galvedex.usage.model.ProductUsage;
import com.galvedex.usage.model.ProductUsageWrapper;
import com.galvedex.usage.model.TenantDailyUsage;
import com.galvedex.usage.model.TenantUsage;
import com.galvedex.usage.model.UsageFetchLevel;
import com.galvedex.usage.model.UserDailyUsage;
import com.galvedex.usage.model.UserUsage;
import com.galvedex.usage.persistence.TenantDailyUsageDAO;
import com.galvedex.usage.persistence.TenantUsageDAO;
import com.galvedex.usage.persistence.UserDailyUsageDAO;
import com.galvedex.usage.persistence.UserUsageDAO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered under the bean name usageService, so other beans can look it up by that name.
 */
@Service("usageService")
public class UsageServiceImpl implements UsageService {

    private static Logger       logger            = Logger.getLogger(UsageServiceImpl.class);

    public final BigDecimal     MB_SIZE           = new BigDecimal(1024);

    @Autowired
    private TenantUsageDAO tenantUsageDAO;

    @Autowired
    private TenantDailyUsageDAO tenantDailyUsageDAO;

    @Autowired
    private UsageDataDAO usageDataDAO;
    
    @Autowired
    private ServiceInstanceUsageMarkerDAO usageMarkerDAO;

    @Autowired
    private UserUsageDAO userUsageDAO;

    @Autowired
    MediationConfigurationDAO mediationConfigurationDAO;

    @Autowired
    private MediationRuleDAO mediationRuleDAO;

    @Autowired
    private UserService userService;
   
    @Autowired
    private ProductService productService;
    
    @Autowired
    private UserDailyUsageDAO userDailyUsageDAO;
    
    /**
     * Injected by bean name, so the bean named billingAdminService is wired here and not whatever
     * BillingService would match by type.
     */
    @Resource(name="billingAdminService")
    private BillingService billingService;
    
    @Autowired
    private TenantService tenantService;
    
    /**
     * Resolves a service instance uuid to its instance during the aggregated product usage lookup.
     */
    @Autowired
    private ConnectorConfigurationManager connectorConfigurationManager;
    
    @Autowired
    private SubscriptionService subscriptionService;
    
    /**
     * Supplies the current user, whose authority decides the fetch level in the argument-less
     * aggregated usage entry point.
     */
    @Autowired
    private ActorService actorService;
    
    /**
     * Supplies the update timestamp that updateMarker stamps on a marker.
     */
    @Autowired private DateTimeService dateTimeService;
    
    @Transactional
    public List<TenantUsage> getTenantUsagesForBilling(Tenant tenant, Calendar billingPeriodDate) {
        return tenantUsageDAO.findAllMonthToDateBillingUsageByTenant(tenant, billingPeriodDate);
    }

    @Transactional
    public List<TenantUsage> getTenantUsagesForBilling(Tenant tenant, Calendar billingPeriodDate, Integer page, Integer perPage) {
        // Paginated reads sort by productId ascending so that consecutive pages follow one fixed
        // order.
        SearchParams params = setParamsPaginationVlaue(page, perPage);
        params.setOrderBy("productId", SearchParams.Order.ASC);
        return tenantUsageDAO.findAllMonthToDateBillingUsageByTenant(tenant, billingPeriodDate, params);
    }
    
    @Transactional
    public List<TenantUsage> getUnratedUsages(Tenant tenant) {
        return tenantUsageDAO.findUnratedUsageForTenant(tenant);
    }
       
    @Transactional
    public List<TenantUsage> getUnratedUsages(Tenant tenant, Integer page, Integer perPage) {
        SearchParams params = setParamsPaginationVlaue(page, perPage);
        params.setOrderBy("productId", SearchParams.Order.ASC);
        return tenantUsageDAO.findUnratedUsageForTenant(tenant, params);
    }

    @Transactional
	public List<TenantDailyUsage> getTenantDailyUsagesForBilling(Tenant tenant, Calendar day) {
		return tenantDailyUsageDAO.findAllDailyUsage(tenant, day);
	}

    /**
     * Unlike the other paginated readers, this one sets no sort order and carries no transaction
     * annotation.
     */
    public List<TenantDailyUsage> getTenantDailyUsagesForBilling(Tenant tenant, Calendar billingPeriodDate,Integer page, Integer perPage) {
    	SearchParams params = setParamsPaginationVlaue(page, perPage);
        return tenantDailyUsageDAO.findAllDailyUsage(tenant,billingPeriodDate, params);
    }

    
	@Transactional
    public BigDecimal getSpendForDateRange(Tenant tenant,
			Calendar startDate, Calendar endDate) {
		BigDecimal spend = BigDecimal.ZERO;
		SearchParams params = new SearchParams();
		// Max results is set to 0 here, not to a page size, and the whole range is fetched in one
		// call.
		params.setMaxResults(0);
		List<TenantDailyUsage> usageList = tenantDailyUsageDAO.findAllDailyUsageInRange(tenant, startDate, endDate, params);
		// Spend is the sum of each day's usage amount, for example days of 1.50 and 2.25 give
		// 3.75; an empty range returns ZERO.
		for(TenantDailyUsage usage: usageList) {
			spend = spend.add(usage.getUsageOfDate());
		}
    	return spend;
    }
	

    @Transactional
    public void save(UserUsage usage) {
    }

    @Transactional
    public void save(TenantUsage usage) {
        tenantUsageDAO.save(usage);
    }
    
    /**
     * All entries share one transaction. A duplicate is logged and skipped so that the remaining
     * entries are still saved: a repeat of a stored row is found before its insert, since a failed
     * insert would stay in the session and fail the commit.
     */
    @Transactional
    public void save(List<UsageData> usageDataList) {
        for (UsageData usageData : usageDataList) {
            Map<String, Object> key = new HashMap<String, Object>();
            key.put("instance", usageData.getServiceInstanceUuid());
            key.put("reference", usageData.getReferenceId());
            // A duplicate is the same pair of service instance uuid and reference id, checked with
            // a native query before the insert.
            if (usageDataDAO.isDataExistsByQuery("select id from usage_data where service_instance_uuid = :instance"
                    + " and reference_id = :reference", key)) {
                logger.debug("Duplicate usage data received in processing. Ignoring the entry and proceeding");
                continue;
            }
            // The catch handles a constraint violation raised at save time even though the lookup
            // above found no row.
            try {
                usageDataDAO.save(usageData);
            }// excpetion will be thrown if there is a collison.  If there is a collision, then ignore..we have already processed this once.
            catch (DataIntegrityViolationException e) {
                logger.debug("Duplicate usage data received in processing. Ignoring the entry and proceeding");
            }
        }
    }
    
    /**
     * REQUIRES_NEW suspends any caller transaction, so this single save commits or rolls back on
     * its own.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void save(UsageData usageData) {
        usageDataDAO.save(usageData);
    }

    @Transactional
    public List<UsageData> getAllUsageData() {
        // A null SearchParams is passed, so no paging or ordering is requested.
        return usageDataDAO.findAll(null);
    }

    @Transactional
    public List<TenantUsage> getTenantUsages(Tenant tenant) {
        return tenantUsageDAO.findAllUsageByTenant(tenant);
    }

    @Transactional
    public List<TenantUsage> getTenantUsages(Tenant tenant, Integer page, Integer perPage) {
        SearchParams params = setParamsPaginationVlaue(page, perPage);
        params.setOrderBy("productId", SearchParams.Order.ASC);
        return tenantUsageDAO.findAllUsageByTenant(tenant, params);
    }

    @Transactional
    public List<UserUsage> getUserUsagesForBilling(User user, Calendar billingPeriodDate) {
        return userUsageDAO.findAllMonthToDateBillingUsageByUser(user, billingPeriodDate);
    }
    
    @Transactional
    public List<UserUsage> getUserUsagesForBilling(User user, Calendar billingPeriodDate, Integer page, Integer perPage) {
        SearchParams params = setParamsPaginationVlaue(page, perPage);
        params.setOrderBy("productId", SearchParams.Order.ASC);
        return userUsageDAO.findAllMonthToDateBillingUsageByUser(user, billingPeriodDate, params);
    }
    
    /**
     * These user-level unrated readers carry no transaction annotation, unlike the tenant-level
     * ones.
     */
    public List<UserUsage> getUnratedUsages(User user) {
    	return userUsageDAO.findAllUnratedUsageForUser(user);
    }
  
    public List<UserUsage> getUnratedUsages(User user, Integer page, Integer perPage) {
        SearchParams params = setParamsPaginationVlaue(page, perPage);
        params.setOrderBy("productId", SearchParams.Order.ASC);
    	return userUsageDAO.findAllUnratedUsageForUser(user, params);
    }
  
    
    @Transactional
    public List<MediationConfiguration> getAllMediationConfigurations() {
        return mediationConfigurationDAO.findAll(null);
    }
    
    @Transactional
    public List<MediationConfiguration> getAllMediationConfigurations(Integer page, Integer perPage) {
        SearchParams params = setParamsPaginationVlaue(page, perPage);
        return mediationConfigurationDAO.findAll(params);
    }

    /**
     * Groups every mediation configuration by its config set id, for example sets 1, 1, 2 give {1:
     * [a, b], 2: [c]}; within each list the order follows findAll.
     */
    @Transactional
    public Map<Long, List<MediationConfiguration>> getAllMediationConfigurationsByConfigSets() {
        List<MediationConfiguration> allMedConfigs = getAllMediationConfigurations();
        Map<Long, List<MediationConfiguration>> medConfigByConfigSet = new HashMap<Long, List<MediationConfiguration>>();
        for (MediationConfiguration config : allMedConfigs) {
        	// The first config of a set creates its list; later ones are appended to the same
        	// list.
        	if(medConfigByConfigSet.get(config.getConfigSet()) == null)
        	{
        		List<MediationConfiguration> configList = new ArrayList<MediationConfiguration>();
        		configList.add(config);
        		medConfigByConfigSet.put(config.getConfigSet(), configList);
        	}
        	else
        	{
        		List<MediationConfiguration> configList = medConfigByConfigSet.get(config.getConfigSet());
        		configList.add(config);
        		medConfigByConfigSet.put(config.getConfigSet(), configList);
        	}
        	
            
        }
        return medConfigByConfigSet;
    }
    
    
    /**
     * Scans the whole list and keeps overwriting, so when several configs share the property name
     * the last one wins; with no match the result is null.
     */
    public String getPropertyValueForConfigSet(List<MediationConfiguration> configSet, MediationConfiguration.MediationProperty property) {
    	
    	String propertyValue = null;
    	for (MediationConfiguration config: configSet) {
    		if(config.getPropertyName().equals(property.toString()))
    			propertyValue = config.getPropertyValue();
    	}
    	
    	return propertyValue ;
    }
    
    @Transactional
    public MediationConfiguration getGlobalMediationPropertyByName(MediationConfiguration.MediationProperty name) {
        return mediationConfigurationDAO.getGlobalMediationPropertyByName(name);
    }

    @Transactional
    public String getValueOfMediationPropertyForTenant(Tenant tenant, MediationConfiguration.MediationProperty property) {
        return mediationConfigurationDAO.getValueOfMediationPropertyForTenant(tenant, property);
    }
   
    @Override
    @Transactional
    public void resetUsage(Tenant tenant, Calendar billingPeriodDate) {
    	
    	//Reset tenant usage for this billing period.
    	List<TenantUsage> tenantUsageRecords = getTenantUsagesForBilling(tenant, billingPeriodDate);
        // Each tenant usage record of the billing period gets usage and spend set to zero and is
        // passed to save(TenantUsage).
        for(TenantUsage usage: tenantUsageRecords)
        {
        	usage.setUsageToDate(BigDecimal.ZERO);
        	usage.setSpendToDate(BigDecimal.ZERO);
        	save(usage);
        }
        
        //Reset user usage for this billing period.
        List<User> users = userService.list(0, 0, null, null, false, null, tenant.getId().toString(), null);
        for(User user: users)
        {
        	// Each user's records for the same billing period get usage and spend set to zero.
        	List<UserUsage> userUsageRecords = getUserUsagesForBilling(user, billingPeriodDate);
            for(UserUsage usage: userUsageRecords)
            {
            	usage.setUsageToDate(BigDecimal.ZERO);
            	usage.setSpendToDate(BigDecimal.ZERO);
            	save(usage);
            }
        }      
    }
    
    @Override
    @Transactional
    public List<MediationRule> findMediationStrategyParamByUsageType(ServiceUsageType serviceUsageType, ServiceInstance serviceInstance, Revision revision) {
        return mediationRuleDAO.findAllMediationRules(serviceUsageType, serviceInstance, revision);
    }
    
    @Transactional
    public List<MediationRule> findAllMediationRules() {
        return mediationRuleDAO.findAllMediationRules();
    }
    
    /**
     * Page numbers are 1-based: start = (page - 1) * maxResults, so page 3 with perPage 20 starts
     * at 40; a null perPage keeps SearchParams' own max results, and a null or non-positive page
     * leaves start unset.
     */
    private  SearchParams setParamsPaginationVlaue(Integer page, Integer perPage){
    	SearchParams params = new SearchParams();
    	 
    	if (perPage != null) {
            params.setMaxResults(perPage);
        }
		
    	if (page != null && page.intValue() > 0)
			params.setStart((page.intValue() - 1) * params.getMaxResults());
    	
    	return params;
    }

    @Transactional
    public TenantUsage getTenantUsageById(Long id) {
        return tenantUsageDAO.find(id);
    }
    
    @Override
    public List<UserDailyUsage> getUpdatableUserDailyUsage(User user) {
    	return userDailyUsageDAO.getUpdatableUserDailyUsage(user);
    }
    
    /**
     * Tenant-wide aggregation; the user passed on is null.
     */
    public ProductUsageWrapper getAggregatedProductUsageForTenant(Tenant tenant, Date date, String orderBy, boolean ascendingOrder, Integer page, Integer pagesize, String serviceInstanceUuid) throws UsageServiceException {
    	return getAggregatedProductUsage(tenant, null, date, orderBy, ascendingOrder, page, pagesize, serviceInstanceUuid, UsageFetchLevel.TENANT);
    }
    
    /**
     * Aggregation narrowed to one user of the tenant.
     */
    public ProductUsageWrapper getAggregatedProductUsageForUser(Tenant tenant, User user, Date date, String orderBy, boolean ascendingOrder, Integer page, Integer pagesize, String serviceInstanceUuid) throws UsageServiceException {
    	return getAggregatedProductUsage(tenant, user, date, orderBy, ascendingOrder, page, pagesize, serviceInstanceUuid, UsageFetchLevel.USER);
    }
    
    public ProductUsageWrapper getAggregatedProductUsage(Date date, String orderBy, boolean ascendingOrder, Integer page, Integer pagesize, String serviceInstanceUuid) throws UsageServiceException {
    	User currentUser = actorService.getActor();
    	// Holders of ROLE_ACCOUNT_CRUD get usage across all tenants and users; anyone else gets
    	// only their own usage in their own tenant.
    	if (userService.hasAuthority(currentUser, "ROLE_ACCOUNT_CRUD")) {
    		return getAggregatedProductUsage(null, null, date, orderBy, ascendingOrder, page, pagesize, serviceInstanceUuid, UsageFetchLevel.ALL);
    	} else {
    		return getAggregatedProductUsage(currentUser.getTenant(), currentUser, date, orderBy, ascendingOrder, page, pagesize, serviceInstanceUuid, UsageFetchLevel.USER);
    	}
    }
    
    /**
     * Validation runs before any query: a future date, an unknown orderBy, an unknown service
     * instance uuid, or an instance without products all throw, and nothing is fetched.
     */
    private ProductUsageWrapper getAggregatedProductUsage(Tenant tenant, User user, Date date, String orderBy, boolean ascendingOrder, Integer page, Integer pagesize, String serviceInstanceUuid, UsageFetchLevel usageFetchLevel) throws UsageServiceException{
    	/** Validating date. **/
    	if(date != null) {
    		//Check if the given date is in past or not
    		int result = date.compareTo(new Date());
    		
    		// Only a strictly later date is rejected; a null date becomes the current moment.
    		if(result > 0)
    			throw new IllegalArgumentException("Date must not be in future");
    		
    	} else {
    		date = new Date();
    	}
    	
    	/** Validating orderBy. **/
    	String orderByDbColumn = null;
    	
    		if(StringUtils.isNotBlank(orderBy)) {
    			// The caller's sort key is mapped to a database column; a blank key leaves the
    			// column null, and a non-blank key with no mapping throws.
    			orderByDbColumn = ProductUsage.getDbColumnName(orderBy);
    			if(orderByDbColumn == null) {
    				throw new IllegalArgumentException("invalid value for orderBy");
    		}
    		
    	}
    	
    	/** Validating serviceInstanceUuid. **/
    	ServiceInstance serviceInstance = null;
    	if(StringUtils.isNotBlank(serviceInstanceUuid)) {
    		// A blank uuid skips this lookup, so serviceInstance and products stay null and null
    		// products are passed to the DAO.
    		serviceInstance = connectorConfigurationManager.getInstance(serviceInstanceUuid);
    		
    		if(serviceInstance == null) {
    			throw new IllegalArgumentException("Invalid value for serviceinstanceuuid");
    		}
    	}
    	
    	List<Product> products = null;
    	if(serviceInstance != null) {
    		products = productService.listProductsByServiceInstance(serviceInstance, 0, 0);
    		if(products == null || products.isEmpty()) {
    			// An instance whose product list is null or empty raises UsageServiceException
    			// rather than IllegalArgumentException.
    			throw new UsageServiceException("Given ServiceInstance doesn't have any products");
    		}
    	}
    	
    	// Exactly one branch runs per fetch level; a null DAO result leaves this list empty.
    	List<Object[]> aggregatedProductUsagesToBeReturned = new ArrayList<Object[]>();
    	
    	if(usageFetchLevel == UsageFetchLevel.TENANT) { //Fetch aggregated product usage for TENANT
    		// TENANT passes a null user, and ALL below passes null for both tenant and user.
    		List<Object[]> aggregatedProductUsages = userDailyUsageDAO.getAggregatedProductUsage(tenant, null, date, usageFetchLevel, orderByDbColumn, ascendingOrder, products);
    		if(aggregatedProductUsages != null)
    			aggregatedProductUsagesToBeReturned.addAll(aggregatedProductUsages);
    	} else if(usageFetchLevel == UsageFetchLevel.USER) { //Fetch aggregated product usage for USER
    		List<Object[]> aggregatedProductUsages = userDailyUsageDAO.getAggregatedProductUsage(tenant, user, date, usageFetchLevel, orderByDbColumn, ascendingOrder, products);
    		if(aggregatedProductUsages != null)
    			aggregatedProductUsagesToBeReturned.addAll(aggregatedProductUsages);
    	} else if (usageFetchLevel == UsageFetchLevel.ALL) { // Fetch aggregated product usage for all tenants and users
    		List<Object[]> aggregatedProductUsages = userDailyUsageDAO.getAggregatedProductUsage(null, null, date, usageFetchLevel, orderByDbColumn, ascendingOrder, products);
    		if(aggregatedProductUsages != null)
    			aggregatedProductUsagesToBeReturned.addAll(aggregatedProductUsages);
    	}
    	
    	// The raw rows from whichever branch ran are merged per product code.
    	return getProductUsagesForaggregatedProductUsages(aggregatedProductUsagesToBeReturned, usageFetchLevel);
    }
    
    /**
     * Transforms raw aggregated usage rows into a list of ProductUsage, merged per product code.
     */
	private ProductUsageWrapper getProductUsagesForaggregatedProductUsages(List<Object[]> aggregatedProductUsages,UsageFetchLevel usageFetchLevel) {
		// Stays null for non-ALL levels when there are no rows, since it is only read from a row
		// or, for ALL, from the system user below.
		String currenyCode = null;
		List<ProductUsage> productUsageToBeReturned = new ArrayList<ProductUsage>();

		// LinkedHashMap keeps product codes in first-seen order, so the DAO's sort order survives
		// into the returned list.
		Map<String, Map<String, Object>> productUsageMap = new LinkedHashMap<String, Map<String, Object>>();
		for (Object[] productUsage : aggregatedProductUsages) {
			// Row layout used here: 2 raw usage, 3 rated usage, 4 entitlement, 5 usage unit, 8
			// conversion factor, 9 subscription uuid, 10 product code, 11 currency code.
			String productCode = (String) productUsage[10]; // product code
			BigDecimal conversionFactor = (BigDecimal) productUsage[8]; // conversion factor
			BigDecimal rawUsage = (BigDecimal) productUsage[2]; // raw usage
			BigDecimal entitlement = (BigDecimal) productUsage[4]; // entitlement
			BigDecimal ratedUsage = (BigDecimal) productUsage[3]; // rated usage
			String usageUnit = (String) productUsage[5]; // usage unit
			String subscriptionUuid = (String) productUsage[9]; // subscription
																// uuid
			BigDecimal usageAfterEntitlement = (entitlement.intValue() != -1 && rawUsage.compareTo(entitlement) > 0) ? (rawUsage
					.subtract(entitlement)) : ((BigDecimal.ZERO).setScale(10)); // usage
																				// after
																				// entitlement

			if (usageFetchLevel.equals(UsageFetchLevel.ALL)) {
				// For example rated 10 with factor 1.2 becomes 12; at the other levels the rated
				// value is used as stored.
				ratedUsage = ratedUsage.multiply(conversionFactor); // apply the conversion factor when aggregating across all tenants
			}

			if (!usageFetchLevel.equals(UsageFetchLevel.ALL)) {
				// Overwritten on every row, so the currency of the last row is the one returned.
				currenyCode = (String) productUsage[11]; // currency code
			}

			/** Updating product usage map **/
			if (productUsageMap.get(productCode) != null) { // productUsageMap already contains usage information for currentProductCode
															
				Map<String, Object> existingProductUsage = productUsageMap.get(productCode);
				existingProductUsage.put("raw_usage", ((BigDecimal) existingProductUsage.get("raw_usage")).add(rawUsage));
				existingProductUsage.put("rated_usage", ((BigDecimal) existingProductUsage.get("rated_usage")).add(ratedUsage));

				// Unlimited rows add their subscription uuid to the list and leave the entitlement
				// total alone, so a product with only unlimited rows has no entitlement key.
				if (entitlement.intValue() == -1) { // This means that entitlement is unlimited
					((List<String>) existingProductUsage.get("subscriptions_with_unlimited_entitlement")).add(subscriptionUuid);
				} else {
					// The first finite entitlement seeds the total and later ones add to it, for
					// example 100 then unlimited then 50 gives 150.
					if (existingProductUsage.get("entitlement") == null) {
						existingProductUsage.put("entitlement", entitlement);
					} else {
						existingProductUsage.put("entitlement", ((BigDecimal) existingProductUsage.get("entitlement")).add(entitlement));
					}
				}

				// Post-entitlement usage is summed row by row, not recomputed from totals: rows
				// 130 against 100 and 20 against 40 give 30 + 0 = 30, whereas the totals 150
				// against 140 would give 10.
				existingProductUsage.put("usage_after_entitlement",
						((BigDecimal) existingProductUsage.get("usage_after_entitlement")).add(usageAfterEntitlement));
				productUsageMap.put(productCode, existingProductUsage);
			} else {
				// The first row of a product code creates its entry, with an
				// unlimited-subscription list that is always present, even if empty.
				Map<String, Object> newProductUsage = new LinkedHashMap<String, Object>();
				List<String> subscriptionsWithUnlimitedEntitlement = new ArrayList<String>();
				newProductUsage.put("raw_usage", rawUsage);
				newProductUsage.put("rated_usage", ratedUsage);
				newProductUsage.put("usage_unit", usageUnit);
				if (entitlement.intValue() == -1) { // This means that entitlement is unlimited
					subscriptionsWithUnlimitedEntitlement.add(subscriptionUuid);
				} else {
					newProductUsage.put("entitlement", entitlement);
				}
				newProductUsage.put("subscriptions_with_unlimited_entitlement", subscriptionsWithUnlimitedEntitlement);
				newProductUsage.put("usage_after_entitlement", usageAfterEntitlement);
				productUsageMap.put(productCode, newProductUsage);
			}

		}
		
		/** Preparing list of products usage for return **/
		for (String product : productUsageMap.keySet()) {
			Map<String, Object> currentProductUsage = productUsageMap.get(product);
			
			BigDecimal rawUsage = (BigDecimal) currentProductUsage.get("raw_usage");
			String usageUnit = (String) currentProductUsage.get("usage_unit");
			BigDecimal entitlement = (BigDecimal) currentProductUsage.get("entitlement");
			List<String> subscriptionsWithUnlimitedEntitlement = (List<String>) currentProductUsage.get("subscriptions_with_unlimited_entitlement");
			BigDecimal usageAfterEntitlement = (BigDecimal) currentProductUsage.get("usage_after_entitlement");
			BigDecimal ratedUsage = (BigDecimal) currentProductUsage.get("rated_usage");

			ProductUsage productUsage = new ProductUsage(product, rawUsage, entitlement, usageAfterEntitlement,subscriptionsWithUnlimitedEntitlement, ratedUsage, usageUnit);
			productUsageToBeReturned.add(productUsage);
		}

		if (usageFetchLevel.equals(UsageFetchLevel.ALL)) {
			// For ALL, amounts are reported in the currency of the portal system user's tenant,
			// not a row's currency.
			currenyCode = userService.getSystemUser(UserService.Handle.PORTAL).getTenant().getCurrency().getCurrencyCode();
		}

		return new ProductUsageWrapper(currenyCode, productUsageToBeReturned);
	}

    @Transactional
    public ServiceInstanceUsageMarker getMarker(ServiceInstance instance, Tenant tenant){
        // Looks up the marker for one service instance and tenant pair.
        return usageMarkerDAO.find(instance, tenant);
    }
    
    @Override
    @Transactional(isolation=Isolation.SERIALIZABLE, propagation=Propagation.REQUIRES_NEW)
    public ServiceInstanceUsageMarker updateMarker(ServiceInstanceUsageMarker markerObj, String marker){
    	// A positive id reloads the stored marker inside this new SERIALIZABLE transaction, so the
    	// marker text and timestamp are written onto the current row and not onto the caller's
    	// copy; any other id saves the passed object as given.
    	if(markerObj.getId()>0)
    		markerObj = usageMarkerDAO.find(markerObj.getId());
    	markerObj.setMarker(marker);
    	// The timestamp comes from dateTimeService, not from the system clock directly.
    	markerObj.setUpdatedAt(dateTimeService.getCurrentDate());
        return usageMarkerDAO.save(markerObj);
    }
    
    @Override
    @Transactional(readOnly=true)
    public ServiceInstanceUsageMarker getMarker(Long id)
    {
    	// Read-only transaction; the marker is only looked up by id.
    	return usageMarkerDAO.find(id);
    }
}
