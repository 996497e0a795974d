/*
 * Spring service that manages the whole life of a subscription: paged and counted lookups by
 * tenant, user, state, service instance or bundle; creation from a product bundle or from a bare
 * resource type; provisioning, updating and destroying the backing cloud resource through the
 * connector's subscription lifecycle handler; and activation, cancellation and termination with
 * their invoices, payments and events. Every method works through the injected DAOs and services,
 * and public entry points chain into each other, for example create into createSubscription and
 * then updateSubscription, or reconfigure into updateResource or provisionResource. Some steps
 * must run in a set order. updateResource reads derivedFrom, so callers set it first.
 * handleSubscriptionActivation acts only after the state has already been set to ACTIVE.
 */
package com.galvedex.internal.service.impl;

import com.pelvaro.cpbm.access.proxy.CustomProxy;
import com.pelvaro.cpbm.core.workflow.model.SubscriptionActivationTransaction;
import com.pelvaro.cpbm.core.workflow.service.BusinessTransactionService;
import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.spi.CloudConnector;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;
import com.pelvaro.cpbm.platform.spi.FilterComponent;
import com.pelvaro.cpbm.platform.spi.MetadataRegistry;
import com.pelvaro.cpbm.platform.spi.ResourceComponent;
import com.galvedex.config.BillingPostProcessor;
import com.galvedex.event.PortalEvent;
import com.galvedex.event.SubscriptionActivation;
import com.galvedex.event.SubscriptionCreation;
import com.galvedex.event.SubscriptionTermination;
import com.galvedex.internal.service.EventService;
import com.galvedex.internal.service.InvoiceService;
import com.galvedex.internal.service.PaymentGatewayService;
import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.model.Catalog;
import com.galvedex.model.ChannelRevision;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.CustomField;
import com.galvedex.model.Entitlement;
import com.galvedex.model.Event;
import com.galvedex.model.Invoice;
import com.galvedex.model.JsonBean;
import com.galvedex.model.ProductBundle;
import com.galvedex.model.ProductBundleRevision;
import com.galvedex.model.ProductCharge;
import com.galvedex.model.RateCardCharge;
import com.galvedex.model.ServiceFilter;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceResourceType;
import com.galvedex.model.ServiceResourceTypeGeneratedUsage;
import com.galvedex.model.ServiceResourceTypeGroupComponent;
import com.galvedex.model.ServiceResourceTypeProperty;
import com.galvedex.model.Subscription;
import com.galvedex.model.SubscriptionHandle;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.PaymentTransaction;
import com.galvedex.model.billing.SalesLedgerRecord;
import com.galvedex.persistence.ServiceInstanceDao;
import com.galvedex.persistence.ServiceResourceTypeDAO;
import com.galvedex.persistence.SubscriptionDAO;
import com.galvedex.persistence.SubscriptionHandleDAO;
import com.galvedex.persistence.billing.AccountStatementDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.BeanValidatorService;
import com.galvedex.service.ChannelService;
import com.galvedex.service.CurrencyValueService;
import com.galvedex.service.DateTimeService;
import com.galvedex.service.PreAuthStrategy;
import com.galvedex.service.ProductBundleService;
import com.galvedex.service.ProductService;
import com.galvedex.service.UserService;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.exceptions.AjaxFormValidationException;
import com.galvedex.service.exceptions.CloudServiceException;
import com.galvedex.service.exceptions.PaymentGatewayServiceException;
import com.galvedex.service.exceptions.ProvisionReconfigureFailedException;
import com.galvedex.service.exceptions.ProvisionResourceFailedException;
import com.galvedex.service.exceptions.SubscriptionServiceException;
import com.galvedex.service.exceptions.SubscriptionStateChangeFailedException;
import com.galvedex.service.impl.AbstractService;
import com.galvedex.usage.model.BillingPeriodDates;
import com.galvedex.utils.JSONUtils;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.orm.hibernate3.HibernateOptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.BindingResult;

/**
 * Registered under the bean name "subscriptionService"; actorService, customFieldService,
 * privilegeService and context come from AbstractService and supply the current actor,
 * custom-field storage, privileged runs and event publishing.
 */
@Service("subscriptionService")
public class SubscriptionServiceImpl extends AbstractService implements SubscriptionService {
	private final Logger logger = Logger.getLogger(SubscriptionServiceImpl.class);

	@Autowired
	private SubscriptionDAO subscriptionDAO;

	@Autowired
	private SubscriptionHandleDAO subscriptionHandleDAO;

	@Autowired
	private ProductBundleService productBundleService;

	@Autowired
	private ProductService productService;

	/**
	 * Used only to round a pre-authorization amount to the scale of the tenant's currency before
	 * it is compared with zero.
	 */
	@Autowired
	private BillingPostProcessor billingPostProcessor;

	/**
	 * Supplies the pre-authorization amount, with separate rules for bundle subscriptions and
	 * utility-only subscriptions.
	 */
	@Autowired
	private PreAuthStrategy preAuthStrategy;

	@Autowired
	private CurrencyValueService currencyValueService;

	@Autowired
	private EventService eventService;

	/**
	 * Resolves both the payment gateway connector (by category) and the cloud connector of a
	 * service instance (by its uuid); every provision, update, destroy and validate call goes
	 * through it.
	 */
	@Autowired
	private ConnectorManagementService connectorManagementService;

	@Autowired
	private ConnectorConfigurationManager connectorConfigurationManager;

	@Autowired
	private InvoiceService invoiceService;

	@Autowired
	private AccountStatementDAO accountStatementDAO;
	
	@Autowired
	private BillingAdminService billingAdminService;
	
	@Autowired
	private ServiceResourceTypeDAO serviceResourceTypeDAO;

	@Autowired
	private ServiceInstanceDao serviceInstanceDao;
	
	@Autowired
	private ChannelService channelService;
	
	/**
	 * Starts the NEW-to-ACTIVE activation transaction on creation and ends any open transaction
	 * when a subscription is cancelled or terminated.
	 */
	@Autowired
	private BusinessTransactionService businessTransactionService;
    
    /**
     * Resolves property display names for configuration validation; the lookups pass a null locale
     * and no default message.
     */
    @Autowired
    private MessageSource messageSource;
	
    @Autowired
    private UserService userService;
	
	/**
	 * Gives the current date used for cancellation, pre-auth failure and handle deactivation
	 * timestamps.
	 */
	@Autowired
	private DateTimeService dateTimeService;
	@Autowired
	private BeanValidatorService beanValidatorService;

	/**
	 * Outcome labels; provisionOrReconfigureSubscription adds the names of NEWLY_CREATED,
	 * RECONFIGURED and PROVISIONED to the caller's action list so the caller can tell which path
	 * ran.
	 */
	private enum subscriptionResultMessage {
		NEWLY_CREATED, RECONFIGURED, PROVISIONED, ERROR_NEWLY_CREATED, ERROR_RECONFIGURED, ERROR_PROVISIONED
	};

	/**
	 * Authorizes the amount on the tenant through the payment gateway connector. A null
	 * transaction id counts as a failed authorization: the subscription is cancelled, stamped with
	 * a termination date and persisted before the exception is thrown, so the cancellation is
	 * already merged when the caller sees the error. On success the transaction id and amount are
	 * stored on the subscription for a later release in activateSubscription.
	 */
	private void _preAuthSubscription (Subscription subscription, BigDecimal amount) throws CloudServiceException {
		PaymentGatewayService paymentGatewayService = (PaymentGatewayService) connectorManagementService
				.getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY);
		PaymentTransaction paymentTransaction = paymentGatewayService.authorize(subscription.getTenant(), amount);
		if (paymentTransaction.getTransactionId() == null) {
			subscription.setState(Subscription.State.CANCELED);
			subscription.setTerminationDate(dateTimeService.getCurrentDate());
			updateSubscription(subscription);
			throw new CloudServiceException("PreAuth Failed.");
		}
		subscription.setPreAuthTransId(paymentTransaction.getTransactionId());
		subscription.setPreAuthAmount(amount);
	}

	/**
	 * Delegates with no state filter and no paging, so every subscription of the tenant is
	 * returned.
	 */
	@Override
	@Transactional
	public List<Subscription> getSubscriptions(Tenant tenant) {
		return getSubscriptions(tenant, null, null, null);
	}

	@Deprecated
	@Transactional
	public List<Subscription> getSubscriptions(Tenant tenant, Integer page, Integer perPage) {
		return getSubscriptions(tenant, null, page, perPage);
	}

	/**
	 * Paging offset is (page - 1) times the max results; for example page 3 with perPage 10 starts
	 * at row 20. When perPage is null the offset uses whatever default max results SearchParams
	 * already holds. Results are ordered newest first, then by subscription handles.
	 */
	@Transactional
	public List<Subscription> getSubscriptions(Tenant tenant, Subscription.State state, Integer page, Integer perPage) {
		SearchParams params = new SearchParams();
		if (perPage != null) {
			params.setMaxResults(perPage);
		}
		if (page != null && page > 0) {
			params.setStart((page - 1) * params.getMaxResults());
		}
		params.setOrderBy("createdAt", SearchParams.Order.DESC);
		params.setOrderBy("subscriptionHandles", SearchParams.Order.DESC);
		return subscriptionDAO.findByTenant(tenant, state, params);
	}
	
	/**
	 * Looks the subscription up by its uuid parameter; no custom fields or charges are filled in.
	 */
	@Transactional
	public Subscription get(String uuid){
		return subscriptionDAO.findByParam(uuid);
	}
	/**
	 * Fills charges and entitlements for a batch of subscriptions of one tenant. The catalog comes
	 * from the tenant's source channel and the start date from the provisional account statement's
	 * billing period. The three caches are shared across the loop, so subscriptions with the same
	 * bundle and effective start date reuse one lookup. A null or empty list is returned as given.
	 */
	@Transactional
	public List<Subscription> getSubscriptionRateCardEntitlements(Tenant tenant, List<Subscription> subscriptions){
		Catalog catalog = tenant.getSourceChannel().getCatalog();
		AccountStatement accountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);
		Date serviceStartDate = accountStatement.getBillingPeriodStartDate();
		Map<String, List<RateCardCharge>> rateCardChargesCache = new HashMap<String, List<RateCardCharge>>();
		Map<String, List<Entitlement>> entitlementsCache = new HashMap<String, List<Entitlement>>();
		Map<String, List<ProductCharge>> productChargeCache = new HashMap<String, List<ProductCharge>>();
		if (subscriptions != null && subscriptions.size() > 0) {
			// Populate subscription entitlements and rate card charges.
			for (Subscription subscription : subscriptions) {
				setSubscriptionRateCardEntitlements(subscription, catalog, serviceStartDate, tenant.getCurrency(), rateCardChargesCache, entitlementsCache, productChargeCache);
			}
		}
		return subscriptions;
	}

	/**
	 * Builds an HQL query restricted to subscriptions that have a service instance, then adds
	 * filter and actor scope clauses. Paging applies only when page and perPage are both at least
	 * 1; page 2 with perPage 25 gives offset 25.
	 */
	@Transactional
	public List<Subscription> list(Subscription.State state,String tenantUuid,String userUuid,String productBundleId,int page,
			int perPage,String orderBy,boolean isAscending) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		SearchParams params = new SearchParams();
		String query = " FROM Subscription s WHERE s.serviceInstance is NOT NULL ";
		query =	buidCriteria(state, tenantUuid, userUuid, productBundleId, parameters, query);				
		if (page >= 1 && perPage >= 1) {
			int offset = (page - 1) * perPage;
			params.setStart(offset);
			params.setMaxResults(perPage);			
		}	
		String sortColumn = "id";
		// A caller-supplied sort column is used only if it resolves to a real Subscription
		// property path; anything else falls back to sorting by id.
		if (orderBy != null && !orderBy.isEmpty() && isSubscriptionPropertyPath(orderBy)) {
			sortColumn = orderBy;
		} 

		SearchParams.Order order;
		if (isAscending) {
			order = SearchParams.Order.ASC;
		} else {
			order = SearchParams.Order.DESC;
		}
		params.setOrderBy(sortColumn, order);
		return subscriptionDAO.findByQuery(query, parameters, params);
	}

	/**
	 * Strips an optional "s." alias and walks each dot-separated segment as a bean property of the
	 * previous segment's type. For example "s.tenant.uuid" checks tenant on Subscription and then
	 * uuid on the tenant's type. An unknown segment, or a segment reached after a null property
	 * type, yields false.
	 */
	private static boolean isSubscriptionPropertyPath(String path) {
		String propertyPath = path.startsWith("s.") ? path.substring(2) : path;
		Class<?> type = Subscription.class;
		// The -1 limit keeps empty segments, so a path such as "tenant." or "a..b" has an empty
		// name, finds no descriptor and is rejected.
		for (String name : propertyPath.split("\\.", -1)) {
			if (type == null) {
				return false;
			}
			PropertyDescriptor descriptor = BeanUtils.getPropertyDescriptor(type, name);
			if (descriptor == null) {
				return false;
			}
			type = descriptor.getPropertyType();
		}
		return true;
	}

	/**
	 * Shares buidCriteria with list, so the count matches the rows list would return for the same
	 * filters without paging.
	 */
	@Transactional(readOnly=true)
	public int count(Subscription.State state,String tenantUuid,String userUuid,String productBundleId) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		String query = "SELECT COUNT(*) FROM Subscription s WHERE s.serviceInstance is NOT NULL ";
		query= buidCriteria(state, tenantUuid, userUuid, productBundleId, parameters, query);
		return (int) subscriptionDAO.findCountByQuery(query, parameters);		
	}
	
	/**
	 * Appends filter clauses to the query and binds their named parameters into the map. A null
	 * state and blank uuids add nothing. Unless the actor is the root system user, the results are
	 * further scoped: a tenant owner sees only their own tenant, and any other user sees only
	 * their own subscriptions. Explicit filters are added with AND on top of that scope.
	 */
	private String buidCriteria(Subscription.State state, String tenantUuid,
			String userUuid, String productBundleId,
			Map<String, Object> parameters, String query) {
		if (state != null) {
			parameters.put("state", state);
			query += " AND s.state = :state";
		}
		if (StringUtils.isNotBlank(tenantUuid)) {
			parameters.put("tenantUuid", tenantUuid);
			query += " AND s.tenant.uuid= :tenantUuid";
		} 
		// The actor is looked up on each call here; the root user skips all scoping.
		if (!(actorService.getActor().equals(userService.getSystemUser(UserService.Handle.ROOT)))) {
			if(actorService.getActor().equals(actorService.getActor().getTenant().getOwner())){
				parameters.put("actorTenantUuid", actorService.getActor().getTenant().getParam());
				query += " AND s.tenant.uuid= :actorTenantUuid";
			} else{
				// A userUuid filter given below is bound under its own name, so both clauses
				// must match.
				parameters.put("userUuid", actorService.getActor().getParam());
				query += " AND s.user.uuid= :userUuid";
			}
		}
		if (StringUtils.isNotBlank(userUuid)) {
			parameters.put("filterUserUuid", userUuid);
			query += " AND s.user.uuid= :filterUserUuid";
		}
		if (StringUtils.isNotBlank(productBundleId)) {
			// The bundle id is bound as a Long; a non-numeric string throws NumberFormatException
			// before the query runs.
			parameters.put("productBundleId", Long.parseLong(productBundleId));
			query += " AND s.productBundle.id= :productBundleId";
		}
		return query;
	}
	
	@Deprecated
	@Transactional	
	public List<Subscription> getSubscriptions(User user, Integer page, Integer perPage) {
		return getSubscriptions(user, null, page, perPage); 
	}

	/**
	 * Same paging rule as the tenant variant, but ordered only by creation time, newest first.
	 */
	@Override
	@Transactional	
	public List<Subscription> getSubscriptions(User user, Subscription.State state, Integer page, Integer perPage) {
		SearchParams params = new SearchParams();
		if (perPage != null) {
			params.setMaxResults(perPage);
		}
		if (page != null && page > 0) {
			params.setStart((page - 1) * params.getMaxResults());
		}
		params.setOrderBy("createdAt", SearchParams.Order.DESC);
		return subscriptionDAO.findByUser(user, state, params);
	}
	
	/**
	 * The condition keys are property paths handed to the DAO criteria; tenant is always added,
	 * and state, instance id and bundle id are added only when non-null.
	 */
	@Transactional
	public List<Subscription> getSubscriptions(Tenant tenant, Subscription.State state, Long serviceInstance, Long productBundle, Integer page, Integer perPage) {
		Map<String, Object> conditions 		= new HashMap<String, Object>();
		SearchParams params 				= new SearchParams();
		
		if (perPage    != null) {
			params.setMaxResults(perPage);
		}
		
		if (page != null && page > 0) {
			params.setStart((page - 1) * params.getMaxResults());
		}			
		// The tenant is added without a null check, so every call filters on it.
		conditions.put("tenant", tenant);
		if (state != null) {
			conditions.put("state", state);
		}
		
		if (serviceInstance != null) {
			conditions.put("serviceInstance.id", serviceInstance);
		}
		if (productBundle != null) {
			conditions.put("productBundle.id", productBundle);
		}
		return subscriptionDAO.findByCriteria(params, conditions);
	}
	
	/**
	 * Counts with column names rather than property paths and binds the ids as strings; page and
	 * perPage take no part in the count.
	 */
	@Transactional(readOnly = true)
    public int getSubscriptionCount(Tenant tenant, Subscription.State state, Long serviceInstance, Long productBundle, Integer page, Integer perPage) {
		Map<String, Object> parameters 	= new HashMap<String, Object>();
		String query = "select count(*) from Subscription where tenant_id=:tenantId";
		parameters.put("tenantId", Long.toString(tenant.getId()));
		if (state != null) {
			parameters.put("state", state);
			query += " and state=:state";
		}
		if (productBundle != null) {
			parameters.put("pbid", Long.toString(productBundle));
			query += " and product_bundle_id=:pbid";
		}
		if (serviceInstance != null) {
			parameters.put("sid", Long.toString(serviceInstance));
			query += " and service_instance_id=:sid";
		}
		return (int) subscriptionDAO.findCountByQuery(query, parameters);
	}
	
	@Transactional
	public List<Subscription> getSubscriptions(User user, Subscription.State state, Long serviceInstance, Long productBundle, Integer page, Integer perPage){
		Map<String, Object> conditions 		= new HashMap<String, Object>();
		SearchParams params 				= new SearchParams();
		
		if (perPage    != null) {
			params.setMaxResults(perPage);
		}
		
		if (page != null && page > 0) {
			params.setStart((page - 1) * params.getMaxResults());
		}			
		conditions.put("user", user);
		if (state != null) {
			conditions.put("state", state);
		}
		
		if (serviceInstance != null) {
			conditions.put("serviceInstance.id", serviceInstance);
		}
		if (productBundle != null) {
			conditions.put("productBundle.id", productBundle);
		}
		return subscriptionDAO.findByCriteria(params, conditions);		
	}
	
	@Transactional(readOnly = true)
    public int getSubscriptionCount(User user, Subscription.State state, Long serviceInstance, Long productBundle, Integer page, Integer perPage) {
		Map<String, Object> parameters 	= new HashMap<String, Object>();
		String query = "select count(*) from Subscription where user_id=:userId";
		parameters.put("userId", Long.toString(user.getId()));
		if (state != null) {
			parameters.put("state", state);
			query += " and state=:state";
		}
		if (productBundle != null) {
			parameters.put("pbid", Long.toString(productBundle));
			query += " and product_bundle_id=:pbid";
		}
		if (serviceInstance != null) {
			parameters.put("sid", Long.toString(serviceInstance));
			query += " and service_instance_id=:sid";
		}
		return (int) subscriptionDAO.findCountByQuery(query, parameters);
	}	

	/**
	 * Wraps the entity in a CustomProxy and passes a null BindingResult, so no bean validation
	 * runs and the merge and custom-field save always happen.
	 */
	@Override
	@Transactional
	public void updateSubscription(Subscription subscription) {
		com.pelvaro.cpbm.access.Subscription proxySubscription = (com.pelvaro.cpbm.access.Subscription) CustomProxy.newInstance(subscription);
		updateSubscription(proxySubscription,null);
	}

	/**
	 * Steps run in this order: destroy the cloud resource if asked, cancel the renewal invoice for
	 * an active bundle subscription, mark the subscription EXPIRED with the current time, persist,
	 * publish the termination event, end its business transaction and log a user-scoped alert. The
	 * renewal check reads the state before it is overwritten, so moving setState above it would
	 * skip the invoice cancellation.
	 */
	@Override
	@Transactional
	public void terminateSubscription(Subscription subscription,boolean destroyResource) {
		// Publishing an event on subscription termination
		logger.debug("### in terminateSubscription , Event : SUBSCRIPTIONTERMINATION uuid "+subscription.getUuid());
		destroyResourceIfExists(subscription,destroyResource);
		if (subscription.getState().equals(Subscription.State.ACTIVE)
				&& subscription.getProductBundle() != null) {
			AccountStatement provisionalAccountStatement = billingAdminService
					.getOrCreateProvisionalAccountStatement(subscription
							.getTenant());
			invoiceService.cancelRenewalInvoice(subscription,
					provisionalAccountStatement);
		}
		
		subscription.setState(Subscription.State.EXPIRED);
		subscription.setTerminationDate(Calendar.getInstance().getTime());
		updateSubscription(subscription);
		context.publishEvent(new PortalEvent(subscription, actorService.getActor(), new SubscriptionTermination(subscription.getId())));
        String message = "subscription.terminated";
        // The alert is addressed to the owning user and carries their username as its message
        // argument, so the subscription must have a user.
        User user = subscription.getUser();
        String messageArguments = user.getUsername();
		businessTransactionService.terminate(subscription);
		Event alert = new Event(new Date(), message, messageArguments, user, Event.Source.PORTAL, Event.Scope.USER, 
				Event.Category.ACCOUNT, Event.Severity.INFORMATION, Boolean.valueOf(true));
		eventService.createEvent(alert, false);
	}

	/**
	 * Calls the connector's destroy only when the subscription has a resource type,
	 * destroyResource is true, a connector exists for its service instance and an active handle is
	 * present; otherwise it does nothing.
	 */
	private void destroyResourceIfExists(Subscription subscription,boolean destroyResource) {
		if (subscription.getResourceType() != null ) {
			if (destroyResource){
				CloudConnector cloudService = null;
				cloudService = (CloudConnector) connectorManagementService.getServiceInstance(subscription.getServiceInstance().getUuid()); 
				if(cloudService != null && subscription.getActiveHandle() != null ){
					logger.info("###SPI Calling SubscriptionLifecycleHandler().destroy(subscription) for instance:"+cloudService.getServiceInstanceUUID() +" subscription:"+subscription.getParam());
					cloudService.getSubscriptionLifecycleHandler().destroy(subscription);
					logger.info("###SPI Called SubscriptionLifecycleHandler().destroy(subscription) for instance:"+cloudService.getServiceInstanceUUID() +" subscription:"+subscription.getParam());
				}
			}
		}
	}

	/**
	 * With withCharges the per-subscription rate card variant fills charges and all entitlements,
	 * with no paging.
	 */
	@Override
	@Transactional
	public Subscription locateSubscriptionByParam(String param, boolean withCharges) {
		Subscription subscription = subscriptionDAO.findByParam(param);
		if (withCharges)
			setSubscriptionRateCardEntitlements(subscription, null, null);
		return subscription;
	}

	/**
	 * Finds the handle by resource handle, instance and type, then returns its subscription only
	 * if that subscription's newest handle (highest id) still carries the same resource handle.
	 * For example, with handle 4 holding "r1" and handle 7 holding "r2", a lookup of "r1" returns
	 * null because a later handle replaced it.
	 */
	@Override
	@Transactional(readOnly=true)
	public Subscription locateSubscriptionByResourceHandle(String resourceHandle, String serviceInstanceUuid, String resourceTypeName) {
		SubscriptionHandle subscriptionHandle = subscriptionHandleDAO.findByParam(resourceHandle, serviceInstanceUuid, resourceTypeName);
		Subscription subscription = null;
		if (subscriptionHandle != null) {
			subscription = subscriptionHandle.getSubscription();
			//always get last subscription handle for the given resource handle.
			SubscriptionHandle lastSubscriptionHandle = null;
			for(SubscriptionHandle handle : subscription.getSubscriptionHandles() ){
				if(lastSubscriptionHandle == null || lastSubscriptionHandle.getId() < handle.getId()){
					lastSubscriptionHandle = handle;
				}
			}
			if(!lastSubscriptionHandle.getResourceHandle().equals(resourceHandle)){
				subscription = null;
			}
		}
		return subscription;
	}

	/**
	 * Loads by primary key and fills in the custom fields before returning.
	 */
	@Transactional
	public Subscription locateSubscriptionById(Long Id) {
		Subscription subscription = subscriptionDAO.find(Id);
		customFieldService.populateCustomFields(subscription);
		return subscription;
	}
	
	@Override
	public List<Subscription> getBillableSubscriptions(User user, Date theInvoiceDate, Date prevInvoiceDay) {
		SearchParams params = new SearchParams();
		params.setOrderBy("createdAt", SearchParams.Order.DESC);

		List<Subscription> subscriptions = subscriptionDAO.findBillableSubscriptionsByUser(user, params, theInvoiceDate, prevInvoiceDay);
		return subscriptions;
	}

	@Override
	@Transactional
	public List<Subscription> getBillableSubscriptions(Tenant tenant, Date theInvoiceDate, Date prevInvoiceDay) {
		SearchParams params = new SearchParams();
		params.setOrderBy("createdAt", SearchParams.Order.DESC);

		List<Subscription> subscriptions = subscriptionDAO.findBillableSubscriptionsByTenant(tenant, params, theInvoiceDate, prevInvoiceDay);
		return subscriptions;
	}

	/**
	 * Counts a user's subscriptions in every state.
	 */
	public int getCountByUser(User user) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		String query = "select count(*) from Subscription where user_id=:userId";
		parameters.put("userId", Long.toString(user.getId()));
		return (int) subscriptionDAO.findCountByQuery(query, parameters);
	}

	/**
	 * Counts a tenant's subscriptions in every state.
	 */
	public int getCountByTenant(Tenant tenant) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		String query = "select count(id) from Subscription where tenant_id=:tenantId";
		parameters.put("tenantId", Long.toString(tenant.getId()));
		return (int) subscriptionDAO.findCountByQuery(query, parameters);		
	}
    
    /**
     * The state clause is always present, so state must be given; tenant, user and service
     * instance each narrow the count only when non-null.
     */
    public int getCountByState(Tenant tenant, User user, ServiceInstance serviceInstance, Subscription.State state) {
    	Map<String, Object> parameters = new HashMap<String, Object>();
    	String query = "select count(id) from Subscription where state=:state";
    	parameters.put("state", state);
    	if( tenant != null ) {
    		query+= " AND tenant_id=:tenantId";
    		parameters.put("tenantId", Long.toString(tenant.getId()));
    	}
    	if( user != null) {
    		query+= " AND user_id=:userId";
    		parameters.put("userId", Long.toString(user.getId()));
    	}
    	if (serviceInstance != null) {
			query += " AND service_instance_id=:service_instance_id";
			parameters.put("service_instance_id", Long.toString(serviceInstance.getId()));
		}

    	return (int) subscriptionDAO.findCountByQuery(query, parameters);
    }

    /**
     * Fills the charges, entitlements and utility charges for one subscription; bundle-less
     * subscriptions are left as they are.
     */
    private void setSubscriptionRateCardEntitlements(Subscription subscription,Integer page, Integer perPage) {
    	if (subscription.getProductBundle() == null) {
    		return;
    	}
		Tenant tenant = subscription.getTenant();
		Catalog catalog = tenant.getSourceChannel().getCatalog();
		AccountStatement accountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);		
		Date serviceStartDate =accountStatement.getBillingPeriodStartDate();
		// Start-date rule: NEW, CANCELED, or EXPIRED with no activation date use the current time.
		// Every other subscription takes the later of its activation date and the billing period
		// start, so those states must have an activation date.
		if (subscription.getState().equals(Subscription.State.NEW) || subscription.getState().equals(Subscription.State.CANCELED) ||
            (subscription.getState().equals(Subscription.State.EXPIRED) && subscription.getActivationDate() == null)) {
			serviceStartDate = new Date();
		}  else {
			if (subscription.getActivationDate().after(serviceStartDate)) {
				serviceStartDate = subscription.getActivationDate();
			}
		}
		List<RateCardCharge> rateCardChargesList = productBundleService.findProductBundleCharge(catalog, 
				subscription.getProductBundle(), subscription.getTenant().getCurrency(), serviceStartDate);
		// Charges are split by whether their rate card component is recurring; if several share a
		// kind, the last one in the list wins.
		for (RateCardCharge charge : rateCardChargesList) {
			if (charge.getRateCardComponent().isRecurring()) {
				subscription.setRecurringCharge(charge);
			} else {
				subscription.setNonRecurringCharge(charge);
			}
		}
		accountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);
		ChannelRevision channelRevision = null;
		// An ACTIVE subscription activated strictly inside the current billing period reads the
		// channel revision as of its activation date; every other case reads the revision as of
		// now.
		if(subscription.getState().equals(Subscription.State.ACTIVE) && subscription.getActivationDate().before(accountStatement.getBillingPeriodEndDate()) && 
				subscription.getActivationDate().after(accountStatement.getBillingPeriodStartDate())){
			channelRevision = channelService.getChannelRevision(tenant.getSourceChannel(), subscription.getActivationDate(), true);
		}else{
			channelRevision = channelService.getChannelRevision(tenant.getSourceChannel(), new Date(), true);
		}
		// The subscription's bundle must be in that revision's bundle map, or the lookup
		// dereferences null.
		List<Entitlement> entitlementSet = channelRevision.getProductBundleRevisionsMap().get(subscription.getProductBundle()).getEntitlements();
		List<Entitlement> entitlements = null;
		// When page is given, perPage is unboxed here and must be non-null; the sublist must also
		// fall within the entitlement list or subList throws.
		if (page != null && page > 0 && perPage > 0) {
			entitlements = new ArrayList<Entitlement>(entitlementSet).subList((page-1)*perPage, page*perPage-1);
		} else {
			entitlements = new ArrayList<Entitlement>(entitlementSet);
		}
		subscription.setEffectiveEntitlements(entitlements);		
		subscription.setUtilityCharges(productService.getEffectiveProductUtilityCharges(catalog, tenant.getCurrency(), serviceStartDate));
	}

	/**
	 * Parses "key=value" pairs separated by commas. For example "zone=z1,tier=gold" gives
	 * {zone=z1, tier=gold}. Pieces without exactly two tokens, such as "flag" or "a=b=c", are
	 * skipped, a later duplicate key overwrites an earlier one, and blank input yields an empty
	 * map.
	 */
	private static Map<String, String> createStringMap(String str){
		Map<String, String> stringMap = new HashMap<String, String>();
		if(StringUtils.isBlank(str))
			return stringMap;
		StringTokenizer mainStringTokenizer = new StringTokenizer(str, ",");
		while(mainStringTokenizer.hasMoreTokens()){
			StringTokenizer innerStringTokenizer = new StringTokenizer(mainStringTokenizer.nextToken(), "=");
			if(innerStringTokenizer.countTokens() != 2) continue;
			stringMap.put(innerStringTokenizer.nextToken(), innerStringTokenizer.nextToken());	
		}
		return stringMap;
	}

	/**
	 * Parses the configuration text as a JSON object and overlays filter entries, then context
	 * entries, so context wins on a shared key. For example {"zone":"z1"} with filters zone=z2
	 * gives {"zone":"z2"}.
	 */
	private String getConfigurationJsonString(Map<String, String> filterMap, Map<String, String> contextMap, String configurationData){
		JSONObject jsonObject = (JSONObject)JSONSerializer.toJSON(configurationData);
		for(String key : filterMap.keySet()){
			jsonObject.put(key, filterMap.get(key));
		}
		for(String key : contextMap.keySet()){
			jsonObject.put(key, contextMap.get(key));
		}
		return jsonObject.toString();
	}

	/**
	 * The tenant-active and user-enabled checks apply only when a bundle is given;
	 * resource-type-only subscriptions skip them. Without a bundle the instance and resource type
	 * come from the uuid and a case-insensitive type name; with a bundle they come from the
	 * bundle, which must have a current revision for the tenant. Either way the business
	 * constraints must pass, or SubscriptionServiceException is thrown.
	 */
	@Override
	@Transactional
	public Subscription createSubscription(User user, ProductBundle productBundle,
			String serviceInstanceUuid, String resourceTypeName,
			boolean isProvisioned, boolean enableWorkflow,
			com.pelvaro.cpbm.access.Subscription proxySubscription, Map<String, String> configurationMap) {
		if (!user.getTenant().getState().equals(Tenant.State.ACTIVE) && productBundle != null) {
			throw new SubscriptionServiceException("User account is not active");
		}
		if (!user.isEnabled() && productBundle != null) {
			throw new SubscriptionServiceException("User is not enabled");
		}
		JSONObject jsonObject = (JSONObject)JSONSerializer.toJSON(configurationMap);
		Subscription subscription 	= null;
		subscription = new Subscription();
		subscription.setTenant(user.getTenant());
		subscription.setUser(user);
		subscription.setCreatedBy(actorService.getActor());
		subscription.setUpdatedBy(actorService.getActor());
		// The configuration map is serialized to JSON text; callers such as create later replace
		// it with their own combined string.
		subscription.setConfigurationData(jsonObject.toString());
		
		if(productBundle == null){
			ServiceInstance serviceInstance = serviceInstanceDao.getServiceInstance(serviceInstanceUuid);
			ServiceResourceType resourceType= null;
			if(serviceInstance != null){
				for(ServiceResourceType serviceResourceType: serviceInstance.getService().getServiceResourceTypes()){
					if(serviceResourceType.getResourceTypeName().equalsIgnoreCase(resourceTypeName)){
						resourceType = serviceResourceType;
						break;
					}
				}
			}else{
				throw new SubscriptionServiceException("There is no Service Instance with uuid:"+serviceInstanceUuid);
			}
			if(resourceType == null){
				throw new SubscriptionServiceException("There is no ResourceTypeName:"+resourceTypeName+" for Service instanceUuid:"+serviceInstanceUuid);
			}
			if(productBundleService.validateBundleBusinessConstraints(null, user.getTenant(), user, resourceType)){
				subscription.setServiceInstance(serviceInstance);
				subscription.setResourceType(resourceType);				
				subscription.setProductBundle(null); 
			}else{
				throw new SubscriptionServiceException("The ResourceType:" + resourceType.getResourceTypeName()	+ " is not available due to business constraints");
			}

		} else {
			subscription.setProductBundle(productBundle);
			subscription.setServiceInstance(productBundle.getServiceInstanceId());
			subscription.setResourceType(productBundle.getResourceType());
			ProductBundleRevision productBundleRevision = productBundleService.getCurrentProductBundleRevisionForTenant(productBundle, user.getTenant());
			if(productBundleRevision == null || !productBundleService.validateBundleBusinessConstraints(productBundle, user.getTenant(), user, productBundle.getResourceType())){
				throw new SubscriptionServiceException("The bundle:" + productBundle.getName()+ " is not available due to business constraints");
			}
		}
		// A subscription with no resource type has nothing to provision, so the flag handed to the
		// activation transaction is forced off.
		if (subscription.getResourceType() == null){
			isProvisioned = false;
		}
		logger.debug("###  Generating SUBSCRIPTIONCREATION event");
		// Saved before the event and custom fields so the id they reference exists.
		subscription = subscriptionDAO.save(subscription);
		SubscriptionCreation subscriptionCreation = new SubscriptionCreation(subscription.getId());
		context.publishEvent(new PortalEvent(subscription, actorService.getActor(), subscriptionCreation));
		String message = "subscription.created";
		String messageArguments = user.getUsername();
		Event alert = new Event(new Date(), message, messageArguments,user, Event.Source.PORTAL, Event.Scope.USER, 
				Event.Category.ACCOUNT, Event.Severity.INFORMATION, Boolean.valueOf(true));
		eventService.createEvent(alert, false);
		// Custom fields collected on the proxy are pointed at the saved subscription before they
		// are persisted through customFieldService.
		if (proxySubscription != null) {
			for (Map.Entry<String, CustomField> entry : proxySubscription.getObject().getCustomFieldInfo().entrySet()) {
				entry.getValue().setCustomizable(subscription);
			}
		}
		customFieldService.updateOrCreateCustomField(subscription.getCustomFieldInfo());
		// The activation transaction moves the subscription from NEW to ACTIVE and is told whether
		// to provision.
		if (enableWorkflow) {
			logger.debug("Triggering a transaction for subscription creation..");
			SubscriptionActivationTransaction subscriptionActivationTransaction = new SubscriptionActivationTransaction(subscription,Subscription.State.NEW,Subscription.State.ACTIVE,isProvisioned);
			businessTransactionService.trigger(subscriptionActivationTransaction);
			logger.debug("Transaction triggered successfully for subscription creation..");
		}
		return subscription;
	}

	/**
	 * noRollbackFor keeps the cancelled state written by _preAuthSubscription when authorization
	 * fails with CloudServiceException, and likewise on a gateway exception. Nothing happens
	 * unless the tenant's account type requires pre-authorization.
	 */
	@Transactional (noRollbackFor={PaymentGatewayServiceException.class, CloudServiceException.class})
	public void preAuthSubscription(Subscription subscription) {
		Tenant tenant = subscription.getTenant();
		BigDecimal subscriptionPreAuthAmount = BigDecimal.ZERO;
		if (tenant.getAccountType().isPreAuthRequired()) {
			if (subscription.getProductBundle() != null) {
				subscriptionPreAuthAmount = preAuthStrategy.preAuthChargesForSubscription(subscription);
			} else {
				subscriptionPreAuthAmount = preAuthStrategy.preAuthChargesForUtility(subscription);
			}
			// The amount is rounded to the currency scale before the check, so an amount that
			// rounds to zero is never authorized.
			subscriptionPreAuthAmount = billingPostProcessor.setScaleByCurrency(subscriptionPreAuthAmount, tenant.getCurrency());
			if (subscriptionPreAuthAmount.compareTo(BigDecimal.ZERO) > 0) {
				_preAuthSubscription(subscription, subscriptionPreAuthAmount);
			}
		}
	}
	
	/**
	 * Any failure from the connector, including the merge, is wrapped in
	 * ProvisionResourceFailedException. The returned handle is read from the active handle, so the
	 * lifecycle handler's provision must leave one on the subscription.
	 */
	@Transactional
	public String provisionResource(Subscription subscription) throws ProvisionResourceFailedException {
		CloudConnector cloudConnector =  (CloudConnector) connectorManagementService.getServiceInstance(subscription.getServiceInstance().getUuid());
		try{
			logger.info("###SPI Calling SubscriptionLifecycleHandler().provision(subscription) for instance:"+cloudConnector.getServiceInstanceUUID() +" subscription:"+subscription.getParam());
			cloudConnector.getSubscriptionLifecycleHandler().provision(subscription);
			logger.info("###SPI Called SubscriptionLifecycleHandler().provision(subscription) for instance:"+cloudConnector.getServiceInstanceUUID() +" subscription:"+subscription.getParam());
			subscriptionDAO.merge(subscription);
		} catch (Exception e) {
			throw new ProvisionResourceFailedException("Got Exception while provisioning a resource for subscription : " + subscription.getId() + " ", e);
		}
		return subscription.getActiveHandle().getResourceHandle();
	}

	/**
	 * Cached variant used by the batch method. The rate card and entitlement caches are keyed by
	 * bundle id and start time in milliseconds; bundle 42 starting at millisecond 5000 gives
	 * "42:5000". Utility charges do not depend on the bundle, so they are keyed by the start time
	 * alone.
	 */
	private void setSubscriptionRateCardEntitlements(Subscription subscription
			, Catalog catalog, Date serviceStartDate, CurrencyValue currencyValue
			, Map<String,List<RateCardCharge>> rateCardChargesCache
			, Map<String,List<Entitlement>> entitlementsCache
			, Map<String,List<ProductCharge>> productChargesCache) {
		if (subscription.getProductBundle() == null) {
			return;
		}
	    // A subscription never activated is priced from now; otherwise from the later of its
	    // activation date and the billing period start passed in.
	    if (subscription.getActivationDate() == null) {
            serviceStartDate = new Date();
        } else if (subscription.getActivationDate().after(serviceStartDate)) {
            serviceStartDate = subscription.getActivationDate();
        }		

		String cacheKey = subscription.getProductBundle().getId() + ":" + serviceStartDate.getTime();
		// Populate rate card charges.
		List<RateCardCharge> rateCardChargesList = rateCardChargesCache.get(cacheKey);
		// containsKey rather than a null check, so a lookup that returned null is cached and not
		// repeated.
		if (!rateCardChargesCache.containsKey(cacheKey)) {
			rateCardChargesList = productBundleService.findProductBundleCharge(catalog,
					subscription.getProductBundle(), currencyValue, serviceStartDate);
			rateCardChargesCache.put(cacheKey, rateCardChargesList);
		}
		for (RateCardCharge charge : rateCardChargesList) {
			if (charge.getRateCardComponent().isRecurring()) {
				subscription.setRecurringCharge(charge);
			} else {
				subscription.setNonRecurringCharge(charge);
			}
		}
		// Populate entitlements.
		List<Entitlement> entitlements = entitlementsCache.get(cacheKey);
		if (!entitlementsCache.containsKey(cacheKey)) {
			ProductBundleRevision productBundleRevision = productBundleService.getProductBundleRevision(
					subscription.getProductBundle(), serviceStartDate, 
					subscription.getUser().getSourceChannel());
			// A missing bundle revision is not cached, so the lookup is repeated for the next
			// subscription with the same key and no entitlements are set.
			if(productBundleRevision!=null) {
				entitlements = productBundleRevision.getEntitlements();
				entitlementsCache.put(cacheKey, entitlements);
			}
		}		
		if (entitlements != null) {
			subscription.setEffectiveEntitlements(new ArrayList<Entitlement>(entitlements));
		}
		
		// Populate utility charges.
		List<ProductCharge> productCharges = productChargesCache.get(String.valueOf(serviceStartDate.getTime()));
		if (!productChargesCache.containsKey(String.valueOf(serviceStartDate.getTime()))) {
			productCharges = productService.getEffectiveProductUtilityCharges(catalog, currencyValue, serviceStartDate);
			productChargesCache.put(String.valueOf(serviceStartDate.getTime()), productCharges);
		}
		subscription.setUtilityCharges(productCharges);
	}

	/**
	 * Returns the name of the first resource type of the service that generates the given usage
	 * type, or null when none does; name matching is case-sensitive.
	 */
	public String getResourceType(String serviceUuid, String usageTypeName){
		com.galvedex.model.Service service =  connectorConfigurationManager.getService(serviceUuid);
		List<ServiceResourceType> serviceResourceTypes = service.getServiceResourceTypes();
		for(ServiceResourceType serResourceType: serviceResourceTypes){
			List<ServiceResourceTypeGeneratedUsage> serResourceTypeGeneratedUsages = serResourceType.getServiceResourceGenerate();
			for(ServiceResourceTypeGeneratedUsage serResourceTypeGeneratedUsage: serResourceTypeGeneratedUsages){
				String utName =  serResourceTypeGeneratedUsage.getUsageTypeName();
				if(utName.equals(usageTypeName)){ 
					return serResourceType.getResourceTypeName();
				}
			}
		}
		return null;
	}

	/**
	 * Generates a subscription invoice only for bundle subscriptions and posts it to the
	 * provisional statement. For instant-pay accounts it releases any pre-authorization, tries to
	 * collect the invoice amount and raises a payment event when a ledger record comes back. The
	 * subscription counts as activated unless an amount remains due afterwards. The activation
	 * event is published only when activated, and the statement is saved either way.
	 */
	@Override
	@Transactional
	public boolean activateSubscription(Subscription subscription) {
		logger.debug("### Entering activate subscription call");
		boolean isActivate = true;
		AccountStatement provisionalAccountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(subscription
				.getTenant());
		Invoice subscriptionInvoice = null;
		if (subscription.getProductBundle() != null) {
			subscriptionInvoice = invoiceService.generateSubscriptionInvoice(subscription,provisionalAccountStatement);
		}
		if (subscriptionInvoice != null) {
			billingAdminService.postInvoice(subscription.getTenant(), subscriptionInvoice, provisionalAccountStatement, subscriptionInvoice.getServiceStartDate(), "Activating the new Subscription");
			if (subscription.getTenant().getAccountType().isInstantpayRequired()) {
				if (subscription.getPreAuthTransId() != null) {
					PaymentGatewayService paymentGatewayService = (PaymentGatewayService) connectorManagementService
							.getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY);
					paymentGatewayService.cancelAuthorization(subscription.getTenant(),
							subscription.getPreAuthTransId(), subscription.getPreAuthAmount());
				}
				if (billingAdminService.addPaymentOrCredit(subscription.getTenant(),
						subscriptionInvoice.getAmount(), SalesLedgerRecord.Type.AUTO,
						"Initial payment for subscription",
						subscriptionInvoice.getId()) != null) {
					String message = "payment.received";
					String messageArgs = subscription.getTenant().getName();

					eventService.createEvent(new Date(), subscription.getTenant(), message, messageArgs, Event.Source.PORTAL, Event.Scope.ACCOUNT, Event.Category.ACCOUNT, 
							Event.Severity.INFORMATION, Boolean.valueOf(true));
				}

				// Money still owed after the payment attempt blocks activation, and for a NEW
				// bundle subscription the renewal invoice is cancelled as well.
				if (subscriptionInvoice.getAmountDue().compareTo(
						BigDecimal.ZERO) > 0) {
					isActivate = false;					
					if (subscription.getState().equals(Subscription.State.NEW)
							&& subscription.getProductBundle() != null) {
						invoiceService.cancelRenewalInvoice(subscription,
								provisionalAccountStatement);
					}
				}
			}
		}
		if (isActivate) {
			//Publishing an event on subscription activation
			context.publishEvent(new PortalEvent(subscription, actorService.getActor(), new SubscriptionActivation(subscription.getId())));
		}			
		accountStatementDAO.save(provisionalAccountStatement);
		logger.debug("### Exiting activate subscription call");
		return isActivate;
	}

	@Override
	public List<Subscription> getSubscriptionsDueForRenewal(
			Tenant tenant, BillingPeriodDates billingPeriodDates, int page, int perPage){		
		// Paging is not guarded here: page must be at least 1, since page 1 with perPage 50 starts
		// at 0 and page 0 would give a negative start.
		SearchParams searchParams = new SearchParams().setStart((page-1)*perPage).setMaxResults(perPage);
		return subscriptionDAO.getSubscriptionsDueForRenewal(tenant, billingPeriodDates, searchParams);
	}

	@Override
	@Transactional
	public List<Subscription> findAllSubscriptionsByState(Tenant tenant, User user, ServiceInstance serviceInstance,ProductBundle productBundle, int page, int perPage,Subscription.State state){		
		SearchParams searchParams =  new SearchParams();
		// Paging applies only when page and perPage are both at least 1; otherwise all matching
		// rows are returned.
		if (page >= 1 && perPage >= 1) {
			int offset = (page - 1) * perPage;
			searchParams.setStart(offset);
			searchParams.setMaxResults(perPage);
		}
		return subscriptionDAO.getSubscriptionsByState(tenant,user,productBundle,searchParams,serviceInstance,state,null);
	}

	/**
	 * A null subscription is never valid; otherwise it is wrapped in a proxy and checked without
	 * bean validation because the BindingResult is null.
	 */
	@Transactional
	public boolean isCurrentSubscriptionValid(Subscription currentSubscription,
			ProductBundle productBundle){
		if(currentSubscription == null){
			return false;
		}
		
		com.pelvaro.cpbm.access.Subscription proxySubscription = (com.pelvaro.cpbm.access.Subscription)CustomProxy.newInstance((currentSubscription));
		
		return isCurrentSubscriptionValid(proxySubscription,productBundle, null);
	}

	/**
	 * When the subscription derives from one with an active handle, it first gets a new handle
	 * that reuses the old resource handle, instance uuid, type name and creator, and is persisted
	 * so the connector's update sees that handle. Only after the update succeeds is the old active
	 * handle terminated and merged. A failed update throws before that step, so the old handle
	 * stays untouched.
	 */
	@Transactional
	public String updateResource(Subscription subscription) throws ProvisionResourceFailedException{
		Subscription oldSubscription = null;
		if (subscription.getDerivedFrom() != null 
				&& subscription.getDerivedFrom().getActiveHandle() != null){
			oldSubscription = subscription.getDerivedFrom();			
			SubscriptionHandle newSubscriptionHandle = new SubscriptionHandle(subscription, oldSubscription.getActiveHandle().getResourceHandle(), oldSubscription.getServiceInstance().getUuid(),oldSubscription.getResourceType().getResourceTypeName(),oldSubscription.getCreatedBy());
			subscription.addHandle(newSubscriptionHandle);
			updateSubscription(subscription);
		}

		CloudConnector cloudConnector =  (CloudConnector) connectorManagementService.getServiceInstance(subscription.getServiceInstance().getUuid());
		try{
			logger.info("###SPI Calling SubscriptionLifecycleHandler().update(subscription) for instance:"+cloudConnector.getServiceInstanceUUID() +" subscription:"+subscription.getParam());
			cloudConnector.getSubscriptionLifecycleHandler().update(subscription);
			logger.info("###SPI Called SubscriptionLifecycleHandler().update(subscription) for instance:"+cloudConnector.getServiceInstanceUUID() +" subscription:"+subscription.getParam());
		} catch (Exception e) {
			throw new ProvisionResourceFailedException("Got Exception while updating a resource for the subscription : " + subscription.getId() + " ", e);
		}

		if (oldSubscription != null && oldSubscription.getActiveHandle() != null) {
			oldSubscription.getActiveHandle().setSubState(null);
			oldSubscription.getActiveHandle().setDeactivatedAt(new Date());
			oldSubscription.getActiveHandle().setDeactivatedBy(oldSubscription.getCreatedBy());
			oldSubscription.getActiveHandle().setState(SubscriptionHandle.State.TERMINATED);
			subscriptionDAO.merge(oldSubscription);
		}
		subscriptionDAO.merge(subscription);
		return subscription.getActiveHandle().getResourceHandle();
	}

	/**
	 * Refreshing first discards unsaved in-memory changes and reloads the stored state. The
	 * resource is destroyed and the subscription cancelled whatever its state, then saved through
	 * the DAO directly, so custom fields are not rewritten.
	 */
	@Transactional
	public void forceCancelSubscription(Subscription subscription)
	throws SubscriptionStateChangeFailedException {
		subscriptionDAO.refresh(subscription);
		destroyResourceIfExists(subscription,true);
		subscription.setState(Subscription.State.CANCELED);
		subscription.setTerminationDate(dateTimeService.getCurrentDate());
		businessTransactionService.terminate(subscription);
		subscriptionDAO.save(subscription);
	}
	
	/**
	 * Only a NEW subscription may be cancelled; any other state throws, after the refresh has
	 * reloaded it.
	 */
	@Override
	@Transactional
	public void cancelSubscription(Subscription subscription) throws SubscriptionStateChangeFailedException{
		subscriptionDAO.refresh(subscription);
		if(Subscription.State.NEW == subscription.getState()){
			destroyResourceIfExists(subscription,true);
			subscription.setState(Subscription.State.CANCELED);
			subscription.setTerminationDate(dateTimeService.getCurrentDate());
			businessTransactionService.terminate(subscription);
			updateSubscription(subscription);
		}else{
			throw new SubscriptionStateChangeFailedException("Cannot change the subscription state to CANCEL from "+subscription.getState());
		}
	}

    /**
     * Resolves the uuid with get and terminates; an unknown uuid reaches terminateSubscription as
     * null.
     */
    @Transactional
    public void terminate(String uuid,boolean destroyResource) {
        Subscription subscription = get(uuid);
        terminateSubscription(subscription,destroyResource);
    }
    
	/**
	 * The resource type "__SERVICE__" is not checked. For the matching resource type of the
	 * instance's service, each property's value from the configuration JSON is checked against
	 * that property's validation rules, with the display name read from
	 * "<service>.ResourceType.<type>.<property>.name". The first failure returns a map holding
	 * validationResult; an empty map means every property passed. An exception while validating is
	 * logged and counts as "FAILURE".
	 */
	private Map<String, String> validateConfigurationData(String resourceType,String serviceInstanceUuid,String configurationData){
		Map<String, String> responseMap = new HashMap<String, String>();
		if(!resourceType.equals("__SERVICE__")){
			com.galvedex.model.Service service = connectorConfigurationManager.getInstance(serviceInstanceUuid).getService();
			for (ServiceResourceType serviceResourceType : service.getServiceResourceTypes()) {
				if (serviceResourceType.getResourceTypeName().equals(resourceType)) {
					for (ServiceResourceTypeProperty serviceResourceTypeProperty : serviceResourceType.getServiceResourceTypeProperty()) {
						JSONObject jsonObject = (JSONObject) JSONSerializer.toJSON(configurationData);
						String fieldValue= (String) jsonObject.get(serviceResourceTypeProperty.getName());
						String validationResult= "FAILURE";
						try {
							String propertyName = service.getServiceName()+ ".ResourceType." + resourceType +"."+ serviceResourceTypeProperty.getName() + ".name";
							validationResult =valid(serviceResourceTypeProperty.getValidation(),messageSource.getMessage(propertyName, null, null),fieldValue, messageSource);
						} catch (Exception e) {
							logger.error(e);
						}
						if(!"SUCCESS".equals(validationResult)){
							responseMap.put("validationResult", validationResult);
							return responseMap;
						}
					}
					break;
				}
			}
		}
		return responseMap;
	}
	/**
	 * Validates the configuration, merges filters and context into it and applies it to the
	 * destination subscription. With a null bundle, the validity check passes only for a
	 * destination that has no product bundle. If the source has an active handle, the destination
	 * is marked as derived from it (unless it is the same subscription) and its resource is
	 * updated; otherwise a fresh resource is provisioned.
	 */
	@Transactional(rollbackFor=ProvisionResourceFailedException.class)
	public Subscription reconfigure(String configurationData,String serviceInstanceUuid,String resourceType,String filters,String context,String sourceSubscriptionId,String destinationSubscriptionId) throws ProvisionResourceFailedException{
		Map<String, String> responseMap = new HashMap<String, String>();
		responseMap  = validateConfigurationData(resourceType, serviceInstanceUuid, configurationData);
		if (!responseMap.isEmpty()) {
			throw new RuntimeException("Configuration data invalid");
		}
		Map<String, String> filterMap = createStringMap(filters);
		Map<String, String> contextMap = createStringMap(context);
		Subscription originalSubscription =null;
		// A missing source leaves the handle null, which sends the destination down the provision
		// path.
		originalSubscription = this.locateSubscriptionByParam(sourceSubscriptionId, false);
		SubscriptionHandle subscriptionHandle=null;
		if(originalSubscription != null){
			subscriptionHandle = originalSubscription.getActiveHandle();
		}
		boolean isValid = false;
		Subscription destinationSubscription = null;
		String configurationJsonString = getConfigurationJsonString(filterMap, contextMap, configurationData);
		if(destinationSubscriptionId!= null){
			destinationSubscription = this.locateSubscriptionByParam(destinationSubscriptionId, false);
			if(destinationSubscription == null){
				throw new RuntimeException("Could not find destination subscription.");
			}
			isValid = isCurrentSubscriptionValid(destinationSubscription,null);
			if(!isValid){
				throw new RuntimeException("The current subscription is invalid. Subscription:"+destinationSubscription);
			}
			destinationSubscription.setConfigurationData(configurationJsonString);
			if (subscriptionHandle != null) {
				if(!destinationSubscription.equals(originalSubscription))
					destinationSubscription.setDerivedFrom(originalSubscription);
				this.updateResource(destinationSubscription);
			} else {
				this.provisionResource(destinationSubscription);
			}
			if(originalSubscription != null){
				this.updateSubscription(originalSubscription);
			}
			this.updateSubscription(destinationSubscription);
			return destinationSubscription;
		}else{
			throw new RuntimeException("Destination subscription id invalid");
		}
	}
	/**
	 * Provisions only when the subscription has no active handle, and skips the connector call for
	 * the "__SERVICE__" resource type; an existing handle throws.
	 */
	@Transactional(rollbackFor=ProvisionResourceFailedException.class)
	public Subscription provision(String subscriptionId,String resourceType) throws ProvisionResourceFailedException{
		Subscription currentSubscription = null;
		try {
			currentSubscription = this.locateSubscriptionByParam(subscriptionId, false);
		} catch (NumberFormatException e) {
		}
		if(currentSubscription.getActiveHandle() == null){
			if(!resourceType.equals("__SERVICE__")){
				this.provisionResource(currentSubscription);
			}
			return currentSubscription;
		}else{
			throw new RuntimeException("Resource already provisioned ");
		}
	}
	/**
	 * Unlike createSubscription, the tenant and user checks here apply even without a bundle.
	 * Configuration validation throws on failure, while bean validation errors return null and
	 * leave the cause in result.
	 */
	@Transactional
	public Subscription create(User user,String productBundleId,boolean isProvision,String configurationData,String serviceInstanceUuid,String resourceType,String filters,String context,com.pelvaro.cpbm.access.Subscription subscription,BindingResult result){

		if (!user.getTenant().getState().equals(Tenant.State.ACTIVE)) {
			throw new SubscriptionServiceException("User account is not active");

		}
		if (!user.isEnabled()) {
			throw new SubscriptionServiceException("User is not enabled");
		}

		Map<String, String> responseMap = new HashMap<String, String>();
		Subscription newSubscription=null;
		responseMap  = validateConfigurationData(resourceType, serviceInstanceUuid, configurationData);

		if(!responseMap.isEmpty()){
			throw new RuntimeException("Configuration data invalid");
		}if(result!=null){
			beanValidatorService.validate(subscription, result);
			if(result.hasErrors()){
				return null;
			}
		}
		Map<String, String> filterMap = createStringMap(filters);
		Map<String, String> contextMap = createStringMap(context);
		ProductBundle productBundle 	= productBundleService.locateProductBundleById(productBundleId);
		String configurationJsonString =getConfigurationJsonString(filterMap, contextMap, configurationData);
		// In this map the configuration JSON entries are added last and override filter and
		// context keys, whereas the stored string from getConfigurationJsonString lets context and
		// filters override configuration keys.
		Map<String, String> configurationDataMap = new HashMap<String, String>();
		configurationDataMap.putAll(filterMap);
		configurationDataMap.putAll(contextMap);
		JSONObject jsonObject = (JSONObject)JSONSerializer.toJSON(configurationData);
		configurationDataMap.putAll( jsonObject);
		newSubscription = this.createSubscription(user, productBundle, serviceInstanceUuid, resourceType, isProvision, true, subscription, configurationDataMap);				
		// The configuration written by createSubscription is replaced by the combined JSON string
		// and persisted through updateSubscription.
		newSubscription.setConfigurationData(configurationJsonString);
		responseMap.put("subscriptionId", newSubscription.getUuid());
		this.updateSubscription(newSubscription);
		return newSubscription;
	}

	/**
	 * Blank validation JSON passes at once. Otherwise the JSON is read into a JsonBean, and for
	 * every bean property except "class" whose value is not Boolean false the bean's validate is
	 * called; the first result other than "SUCCESS" is returned.
	 */
	public static String valid(String validationJson,String fieldName,String fieldValue, MessageSource messageSource)
	throws JsonParseException, JsonMappingException, IOException,
	IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		if (StringUtils.isNotBlank(validationJson)) {
			JsonBean jsonObject = (JsonBean) JSONUtils.fromJSONString(validationJson,JsonBean.class);
			PropertyDescriptor pd[] = BeanUtils
			.getPropertyDescriptors(JsonBean.class);
			for (PropertyDescriptor propertyDescriptor : pd) {
				String propertyname = propertyDescriptor.getName();
				if ("class".equals(propertyname))
					continue;
				Object propertyvalue = PropertyUtils.getProperty(jsonObject,propertyname);
				if (propertyvalue instanceof Boolean
						&& !(Boolean) propertyvalue) {
					continue;
				}
				String validationResult=jsonObject.validate(fieldName,fieldValue,messageSource);
				if (!validationResult.equals("SUCCESS")) {
					return validationResult;
				}
			}
		}
		return "SUCCESS";
	}
	
	/**
	 * With a BindingResult the proxy is bean-validated first, and any error skips the merge
	 * entirely. On success the subscription is merged and its custom fields are re-pointed at it
	 * and saved.
	 */
	@Transactional
	public void updateSubscription(com.pelvaro.cpbm.access.Subscription proxySubscription, BindingResult errors) {
		if (errors!=null){
			beanValidatorService.validate(proxySubscription, errors);
		}
		if(errors==null || !errors.hasErrors()){
			Subscription subscription=proxySubscription.getObject();
			subscriptionDAO.merge(subscription);
			for (Map.Entry<String, CustomField> entry : subscription.getCustomFieldInfo().entrySet()) {
				entry.getValue().setCustomizable(subscription);
			}
			customFieldService.updateOrCreateCustomField(subscription.getCustomFieldInfo());
		}
	}

	/**
	 * Without a bundle, the subscription is valid when the requested bundle is null or has no
	 * resource type. With a bundle, it is valid only when that bundle has a resource type and
	 * equals the requested one. Bean validation errors make it invalid.
	 */
	@Transactional
	public boolean isCurrentSubscriptionValid(com.pelvaro.cpbm.access.Subscription proxySubscription, ProductBundle productBundle, BindingResult errors) {
		boolean isValid = false;
		if (errors!=null){
			beanValidatorService.validate(proxySubscription, errors);
		}
		if (errors==null || !errors.hasErrors()){
		Subscription currentSubscription = proxySubscription.getObject();
		if (currentSubscription.getProductBundle() == null) {			
			if (productBundle == null || productBundle.getResourceType() == null) {
				isValid = true;
			}
		} else {
			if (currentSubscription.getProductBundle().getResourceType() == null) {
				isValid = false;
			} else {
				if (currentSubscription.getProductBundle().equals(productBundle)) {					
					isValid = true;
				} else {
					isValid = false;
				}
			}
		}
		}
		return isValid;
	}
	
	/**
	 * Two paths. If newSubscriptionId is given, that target subscription gets the new
	 * configuration and is updated from the current subscription's handle or provisioned.
	 * Otherwise the current subscription is reused when valid for the bundle, or a new one is
	 * created. result is dereferenced on both paths, so callers must pass a BindingResult. Labels
	 * describing what ran are added to subscriptionAction.
	 */
	@Transactional(rollbackFor=ProvisionResourceFailedException.class)
	public Subscription provisionOrReconfigureSubscription(com.pelvaro.cpbm.access.Subscription subscription,BindingResult result, boolean isProvision, String serviceInstaceUuid,
														   String resourceType, String subscriptionId, String newSubscriptionId, String productBundleId, User user, 
														   Map<String, String> configurationMap, ArrayList<String> subscriptionAction) 
		throws ProvisionResourceFailedException, ProvisionReconfigureFailedException {
		logger.debug("#####Entering into provisionOrReconfigureSubscription serviceInstaceUuid:"+serviceInstaceUuid+",subscriptionId:"+subscriptionId+",newSubscriptionId:"+newSubscriptionId+",productBundleId:"+productBundleId+",configurationMap:"+configurationMap);
		Subscription currentSubscription = null;
		JSONObject jsonObject = (JSONObject)JSONSerializer.toJSON(configurationMap);
		String configurationString = jsonObject.toString();
		Subscription retSubscription = null;
		if (subscriptionAction == null) {
			subscriptionAction = new ArrayList<String>();
		}
		ProductBundle productBundle = productBundleService.locateProductBundleById(productBundleId);
		ServiceResourceType serviceResourceType = connectorConfigurationManager.getServiceResourceType(serviceInstaceUuid, resourceType);
		// Get currentSubscription,isProvision,isReconfigure,newSubscription,subscriptionHandle,isValid

		if(StringUtils.isNotBlank(subscriptionId)) {
			try{
			currentSubscription = this.locateSubscriptionById(Long.parseLong(subscriptionId));
			}catch(NumberFormatException e){
				throw new ProvisionResourceFailedException("Invalid Subscription Id:"+subscriptionId,e);
			}
		}
		SubscriptionHandle subscriptionHandle = null;
		if (currentSubscription != null) {
			subscriptionHandle = currentSubscription.getActiveHandle();
		}
		Subscription newSubscription = currentSubscription;
		boolean isReconfigure = false;
		boolean isValid = false;
		Subscription subscriptionForUse = null;
		if(newSubscriptionId != null) {
			try{
			subscriptionForUse = this.locateSubscriptionById(Long.parseLong(newSubscriptionId));
			}catch(NumberFormatException e){
				throw new ProvisionResourceFailedException("Invalid Subscription Id:"+newSubscriptionId, e);
			}
			if(subscriptionForUse == null) {
				throw new ProvisionResourceFailedException("No subscription found for subscription Id:" + newSubscriptionId);
			}
			isValid = isCurrentSubscriptionValid((com.pelvaro.cpbm.access.Subscription)CustomProxy.newInstance(subscriptionForUse), productBundle,result);
			if(!isValid) {
				throw new ProvisionResourceFailedException("Current Subscription is not valid for given input values subscriptionId:" + newSubscriptionId);
			}
			
			if(result.hasErrors()){
				throw new AjaxFormValidationException(result);
			}
			// The previous configuration is kept so a failed update with no source subscription
			// can restore it before rethrowing.
			String oldConfigurationData = subscriptionForUse.getConfigurationData();
			subscriptionForUse.setConfigurationData(configurationString);
			if (subscriptionHandle != null) {
				if(!subscriptionForUse.equals(currentSubscription)) {
					subscriptionForUse.setDerivedFrom(currentSubscription);
				}
				try {
					// The label is added before the update runs, so it is present even when the
					// update then fails.
					subscriptionAction.add(subscriptionResultMessage.RECONFIGURED.toString());
					this.updateResource(subscriptionForUse);
				} catch(ProvisionResourceFailedException e) {
					logger.error(e);
					if(subscriptionForUse.getDerivedFrom() != null) {
						createErrorHandle(subscriptionForUse, e);
					} else {
						subscriptionForUse.setConfigurationData(oldConfigurationData);
					}
					throw new ProvisionReconfigureFailedException("Update Resource Failed", e);
				}
			} else if(isProvision) {
				try {
					subscriptionAction.add(subscriptionResultMessage.PROVISIONED.toString());
					provisionResource(subscriptionForUse);
				} catch (ProvisionResourceFailedException e) {
					this.createErrorHandle(subscriptionForUse, e);
					logger.error(e);
					throw new ProvisionReconfigureFailedException("Provision Resource Failed ", e);
				}
			}
			if(currentSubscription != null) {
				currentSubscription.setCustomFieldInfo(subscription.getCustomFieldInfo());
				updateSubscription(currentSubscription);
			}
			this.updateSubscription(subscriptionForUse);
			return subscriptionForUse;
		}
		
		// A null current subscription is invalid, which leads to the creation branch.
		isValid = this.isCurrentSubscriptionValid(currentSubscription, productBundle);
		// An existing active handle means a resource already exists, so the call switches from
		// provisioning to updating it.
		if(currentSubscription != null && currentSubscription.getActiveHandle() != null) {
			isProvision = false;
			isReconfigure = true;
		}
		if(isValid) {
			currentSubscription.setConfigurationData(configurationString);
			currentSubscription.setCustomFieldInfo(subscription.getCustomFieldInfo());
			this.updateSubscription(currentSubscription);
			retSubscription = currentSubscription;
			subscriptionAction.add(subscriptionResultMessage.RECONFIGURED.toString());
			if(!result.hasErrors()){
				if (isReconfigure && serviceResourceType != null) {
					try {
						this.updateResource(newSubscription);
					} catch (ProvisionResourceFailedException ex) {
						logger.error(ex);
						throw new ProvisionResourceFailedException("UpdateResource Failed", ex);
					}
				}
				if (isProvision && serviceResourceType != null) {
					try {
						this.provisionResource(newSubscription);
					} catch (ProvisionResourceFailedException ex) {
						logger.error(ex);
						throw new ProvisionResourceFailedException("ProvisionResource Failed", ex);
					}
				}
			}
		} else{
			if(result!=null){
				beanValidatorService.validate(subscription, result);
				if(result.hasErrors()){
					return null;
				}
			}
			subscriptionAction.add(subscriptionResultMessage.NEWLY_CREATED.toString());
			newSubscription = this.createSubscription(user, productBundle, serviceInstaceUuid, resourceType, isProvision, true, subscription, configurationMap);
			// Provisioning on this path is left to the activation transaction that
			// createSubscription triggered.
			isProvision = false;
			newSubscription.setConfigurationData(configurationString);
			retSubscription = newSubscription;
			// The new subscription is linked to the old one only when the old one had an active
			// handle.
			if(currentSubscription != null && subscriptionHandle != null) {
				newSubscription.setDerivedFrom(currentSubscription);
			}
		}
		if(!result.hasErrors()){
			this.updateSubscription(newSubscription);
			logger.debug("#####Exiting from provisionOrReconfigureSubscription");
			return retSubscription;
		}else{
			throw new AjaxFormValidationException(result);
		}
	}
	/**
	 * Adds missing display names to the configuration JSON. For each service filter and each
	 * distinct resource component of the resource type without a "<name>_name" entry, it looks up
	 * the available values and stores the name of the value that matches the configured one. For
	 * example {"zone":"z1"} with a filter value z1 named "Zone A" gains "zone_name":"Zone A". A
	 * blank configuration is returned unchanged.
	 */
	@Transactional
	public Subscription updateFilterAndResourceComponentNamesinConfigurationData(Subscription subscription) {
		if(StringUtils.isBlank(subscription.getConfigurationData())) {
			return subscription;
		}
		List<String> uniqueResourceComponentNames = new ArrayList<String>();
		ServiceInstance serviceInstance = subscription.getServiceInstance();
		MetadataRegistry metadataRegistry = ((CloudConnector) connectorManagementService.getServiceInstance(serviceInstance.getUuid())).getMetadataRegistry();		
		// Component names are collected once each, since several group components can share a
		// resource component name.
		if(subscription.getResourceType() != null) {
			// If the subscription has an associated resource type, get unique (across resource components) resource component names.
			List<ServiceResourceTypeGroupComponent> uniqueResourceTypeComponents = connectorConfigurationManager.getResourceComponents(serviceInstance.getUuid(), subscription.getResourceType().getResourceTypeName());
			for(ServiceResourceTypeGroupComponent serviceResourceTypeGroupComponent: uniqueResourceTypeComponents){
				String resourceComponentName = serviceResourceTypeGroupComponent.getResourceComponentName();
				if(!uniqueResourceComponentNames.contains(resourceComponentName)){
					uniqueResourceComponentNames.add(serviceResourceTypeGroupComponent.getResourceComponentName());
				}
			}
		}
		JSONObject jsonObject = (JSONObject) JSONSerializer.toJSON(subscription.getConfigurationData());
		for(ServiceFilter filter : serviceInstance.getService().getServiceFilters()) {
			String fcName = filter.getDiscriminatorName();
			String fcDisplayName = (String)jsonObject.get(fcName + "_name");
			if(StringUtils.isBlank(fcDisplayName)){
				List<FilterComponent> allFCs = metadataRegistry.getFilterValues(null, null, fcName);
				for(FilterComponent fc: allFCs) {
					if(fc.getValue().equals(jsonObject.get(fcName))) {
						jsonObject.put(fcName + "_name", fc.getName());
					}
				}
			}
		}
		
		for(String rcName: uniqueResourceComponentNames) {
			String rcDisplayName = (String)jsonObject.get(rcName + "_name");
			if(StringUtils.isBlank(rcDisplayName)){
				List<ResourceComponent> allRCs = metadataRegistry.getResourceComponentValues(subscription.getResourceType().getResourceTypeName(), rcName);
				for(ResourceComponent rc: allRCs) {
					if(rc.getValue().equals(jsonObject.get(rcName))) {
						jsonObject.put(rcName + "_name", rc.getName());
					}
				}
			}
		}
		// Set updated configuration data
		subscription.setConfigurationData(jsonObject.toString());
		return subscriptionDAO.merge(subscription);
	}

	/**
	 * Returns false without touching anything when there is no active handle or no connector. A
	 * valid NEW subscription whose handle is ACTIVE becomes ACTIVE with the current activation
	 * date and then runs activation billing. An invalid subscription has its active handle
	 * terminated. Either way the subscription is then persisted.
	 */
	@Transactional
	public boolean validateAndUpdateStates(Subscription subscription) {
		boolean isValid = false;
		if (subscription.getActiveHandle() == null) {
			return false;
		}

		CloudConnector cloudConnector = (CloudConnector) connectorManagementService.getServiceInstance(subscription.getServiceInstance().getUuid());
		if (cloudConnector == null) {
			logger.error("Cannot get connector for service instance" + subscription.getServiceInstance().getUuid() + " Will skip validation for subscription " + subscription.getUuid());
			return false;
		}
		logger.trace("###SPI Calling SubscriptionLifecycleHandler().validate(subscription) for instance:"+cloudConnector.getServiceInstanceUUID() +" subscription:"+subscription.getParam());
		
		isValid = cloudConnector.getSubscriptionLifecycleHandler().validate(subscription);
		logger.trace("###SPI Called SubscriptionLifecycleHandler().validate(subscription) for instance:"+cloudConnector.getServiceInstanceUUID() +" subscription:"+subscription.getParam());

		if (isValid) {
			if (subscription.getState().equals(Subscription.State.NEW)
					&& subscription.getHandle().getState().equals(SubscriptionHandle.State.ACTIVE)) {
				subscription.setState(Subscription.State.ACTIVE);
				subscription.setActivationDate(new Date());
				handleSubscriptionActivation(subscription);
			}
		} else {
			if (subscription.getActiveHandle() != null) {
				// Validation failed: terminate the active handle
				SubscriptionHandle activeHandle = subscription.getActiveHandle();
				activeHandle.setState(SubscriptionHandle.State.TERMINATED);
				activeHandle.setSubState(null);
				activeHandle.setDeactivatedAt(dateTimeService.getCurrentDate());
				activeHandle.setDeactivatedBy(actorService.getActor());
			}
		}
		this.updateSubscription(subscription);

		return isValid;
	}

	@Override
	@Transactional
	public void handleSubscriptionActivation(Subscription subscription) {
		// Only ACTIVE subscriptions are processed, so the caller must set the state first. Each
		// attempt reloads the subscription by id and runs billing activation as the portal user.
		// Optimistic-lock and lock-acquisition failures are retried up to 20 times. Any other
		// exception, or a false result from billing, force-cancels the subscription.
		if (subscription.getState().equals(Subscription.State.ACTIVE)) {
			boolean activated=true;
			int count=0;
			long waitTime=1000L;
			// Retry with growing back-off while the activation hits lock conflicts
			while(count<20){
				try{
					Subscription subscriptionTObeActivated=subscriptionDAO.find(subscription.getId());
					activated = privilegeService.runAsPortal(new PrivilegedAction<Boolean>() {
						@Override
						public Boolean run() {
							return billingAdminService.activateSubscription(subscriptionTObeActivated);
						}
					});
					logger.debug("There are no exception in subscription activation returning from loop subscription id:"+subscription.getId());
					break;
				}catch(HibernateOptimisticLockingFailureException e){
					try{
						Thread.sleep(waitTime);
					}catch(InterruptedException e1){
						logger.debug("Error in Thread.sleep(). Ignoring and proceeding...");
					}
					// The wait grows by a factor of 1.45 after each lock failure: 1000, 1450,
					// 2102, 3047 milliseconds and so on.
					waitTime = (long) Math.abs(1.45 * waitTime);
					logger.debug("Got Hibernate oprimistic locking exception while activating subscription:"+subscription.getId()+" in attempt : " + (++count) + ". Retrying...");
				}catch(CannotAcquireLockException e){		
					try{
						Thread.sleep(waitTime);
					}catch(InterruptedException e1){
						logger.debug("Error in Thread.sleep(). Ignoring and proceeding...");
					}
					waitTime = (long) Math.abs(1.45 * waitTime);
					logger.debug("Got Hibernate CannotAcquireLockException exception while activating subscription:"+subscription.getId()+" in attempt : " + (++count) + ". Retrying...");
				}catch(Exception e){
					logger.warn("Got Exception so canceling the subscription : "+e.getMessage(),e);
					activated=false;
					break;
				}
			}
			if(!activated){
				logger.debug("Not Activated the subscription ...."+subscription.getId());
				forceCancelSubscription(subscription);
			}
		}
	}
	
	/**
	 * Records a failed provision or update as an ERROR handle with an empty resource handle,
	 * keeping the cause's message when there is one, and persists it through updateSubscription.
	 */
	private void createErrorHandle(
			Subscription subscription, ProvisionResourceFailedException e) {
		String errorMessage = e.getCause() != null ?  e.getCause().getMessage() : e.getMessage();
		SubscriptionHandle subscriptionHandle = new SubscriptionHandle(subscription, "",subscription.getServiceInstance().getUuid(),subscription.getResourceType().getResourceTypeName(),actorService.getActor(), SubscriptionHandle.State.ERROR,null,errorMessage,null);
		subscription.addHandle(subscriptionHandle);
		updateSubscription(subscription);
	}
	
	/**
	 * Tells whether the entity is attached to the current persistence session.
	 */
	@Override
    @Transactional
    public boolean isInCurrentSession(Subscription subscription) {
        return subscriptionDAO.contains(subscription);
    }
	

}
