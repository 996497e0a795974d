/*
 * Answers queries and updates about services, service instances, their configuration, resource
 * types and usage types, mostly by delegating to the injected DAOs and services. It also reads
 * per-service files from a configured data directory: localized terms and conditions, and roles
 * unmarshalled from serviceDefinition.xml. Live connectors obtained from
 * ConnectorManagementService supply dynamic resource types, account and user controls, and the
 * enabled-connector lists. API credentials are built from a user's or tenant's active handles,
 * with each service name localized. The static tncString is filled once after construction and
 * then served by getTermsAndConditions(). Methods without their own annotation run under the
 * class-level read-write @Transactional.
 */
package com.pelvaro.cpbm.platform.admin.service.impl;

import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.admin.service.utils.BootstrapServiceXmlBean;
import com.pelvaro.cpbm.platform.admin.service.utils.BootstrapServiceXmlBean.Roles;
import com.pelvaro.cpbm.platform.spi.BaseConnector;
import com.pelvaro.cpbm.platform.spi.CloudConnector;
import com.pelvaro.cpbm.platform.spi.DynamicResourceTypeMetadataRegistry;
import com.pelvaro.cpbm.platform.spi.MetadataRegistry;
import com.galvedex.model.Product;
import com.galvedex.model.Profile;
import com.galvedex.model.Revision;
import com.galvedex.model.SecurityContextScope;
import com.galvedex.model.ServiceConfiguration;
import com.galvedex.model.ServiceConfigurationMetadata;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceConfig;
import com.galvedex.model.ServiceInstanceConfigurer;
import com.galvedex.model.ServiceResourceType;
import com.galvedex.model.ServiceResourceTypeGroupComponent;
import com.galvedex.model.ServiceUsageType;
import com.galvedex.model.ServiceUsageTypeUom;
import com.galvedex.model.ServiceUsageTypeUomScale;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantHandle;
import com.galvedex.model.User;
import com.galvedex.model.UserHandle;
import com.galvedex.persistence.AuthorityDAO;
import com.galvedex.persistence.ServiceConfigurationMetaDataDAO;
import com.galvedex.persistence.ServiceDAO;
import com.galvedex.persistence.ServiceInstanceConfigurationDAO;
import com.galvedex.persistence.ServiceInstanceDao;
import com.galvedex.persistence.ServiceResourceTypeDAO;
import com.galvedex.persistence.ServiceUsageTypeDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.ConfigurerService;
import com.galvedex.service.CurrencyValueService;
import com.galvedex.service.ProductService;
import com.galvedex.service.ProfileService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.galvedex.service.UserService.Handle;
import com.galvedex.service.exceptions.CloudServiceException;
import com.galvedex.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Class ConnectorConfigurationManagerImpl.
 */
@Transactional
@Service("connectorConfigurationManagerService")
public class ConnectorConfigurationManagerImpl implements ConnectorConfigurationManager {

    /** The service instance metadat dao. */
    @Autowired
    private ServiceInstanceConfigurationDAO serviceInstanceMetadatDao;
	
    /** The service dao. */
    @Autowired
    private ServiceDAO serviceDAO;

    /** The service resource type dao. */
    @Autowired
    private ServiceResourceTypeDAO serviceResourceTypeDAO;
    
    /** The service usage type dao. */
    @Autowired
    private ServiceUsageTypeDAO serviceUsageTypeDAO;
    
    /** The service instance dao. */
    @Autowired
    private ServiceInstanceDao serviceInstanceDAO;

   @Autowired
   private AuthorityDAO authorityDAO;
    
	@Autowired
	private ProfileService profileService;
    
    @Autowired
    protected UserService userService;

    @Autowired
    protected MessageSource messageSource;

    @Autowired
    TenantService tenantService;

    @Autowired
    protected Configuration config;
    
    @Autowired
    protected ServiceConfigurationMetaDataDAO serviceConfigurationMetaDataDAO;
    
    @Autowired
    protected ConnectorManagementService connectorManagementService;
    
    @Autowired
    protected ConfigurerService configurerService;
    
    @Autowired
    protected CurrencyValueService currencyValueService;
    
    @Autowired
    public ProductService productService;
    
    /** The log4j logger. */
    protected Logger logger = Logger.getLogger(getClass());
    
    /**
     * Static, so it is shared by every instance of this class. postInitialization fills it once,
     * and it keeps its initial value if the terms file cannot be read.
     */
    private static String tncString = "";
    
  /* 
   * Methods to get list of Services
   */

   /**
    * Fetch all the services.
    * @return
    */
   @Override
   @Transactional(readOnly=true)
   public List<com.galvedex.model.Service> getAllServices() {
	   return serviceDAO.getAllServices();
   }
	   
   /**
    * This method returns the UUIDs of all the services currently hosted in CPBM.
    * @return List<String>
    */
   @Override
   @Transactional(readOnly=true)
   public List<String> getServiceUUIDs(){
	   List<String> uuidList = serviceDAO.getServiceUuids();
	   
	   return uuidList;   
   }
   
   /**
    * This method returns the UUIDs of all the service instances for
    * a particular service defined by the serviceUUID.
    * @return List<String>
    */
   @Override
   @Transactional(readOnly=true)
   public List<String> getServiceInstanceUUID(String serviceUUID){
       // The service UUID is first resolved to its numeric id, because the instance lookup is
       // keyed by id rather than by UUID.
       Long id = serviceDAO.getServiceId(serviceUUID);
	   List<String> uuidList = serviceInstanceDAO.getServiceInstanceUUID(id);
	   
	   return uuidList;   
   }
   
   /**
    * This method returns the Service object with the UUID = serviceUUID
    * @return Service
    */
   @Override
   @Transactional(readOnly=true)
   public com.galvedex.model.Service getService(String serviceUUID){
	   return serviceDAO.getService(serviceUUID);
   }
   
   /**
    * This method returns the List of Services of a particular type.
    * @return List<Service>
    */
   @Override
   @Transactional(readOnly=true)
   public List<com.galvedex.model.Service> getAllServicesByType(String serviceType){
	   return serviceDAO.getServiceByType(serviceType);
   }

   /* 
    * Get Service configurations
    */
   /**
    * This method fetches the various 
    * metadata attributes defined by the service provider
    * @param serviceUUID
    * @return Set<ServiceConfigurationMetadata>
    */
   @Override
   @Transactional(readOnly=true)
   public Set<ServiceConfigurationMetadata> getServiceConfigurationMetaData(String serviceUUID){
	   com.galvedex.model.Service service = getService(serviceUUID);
	   // Returns null rather than an empty set when no service has this UUID, so callers must
	   // check for null.
	   if(service == null){
		   return null;
	   }
	   
	   Set<ServiceConfigurationMetadata> configData = service.getServiceConfigurationMetadata();
      return configData;
   }
   	
   
   /* 
    * Get Service Instances
    */
   /**
    * This method returns the list of service instances. 
    * @return List<ServiceInstance>
    */
   @Override
   @Transactional(readOnly=true)
   public List<ServiceInstance> getServiceInstances(String serviceUUID){
	   // The service is resolved to its id first, and the instance list is then queried by that
	   // id.
	   Long serviceID = serviceDAO.getServiceId(serviceUUID);
	   List<ServiceInstance> serviceInstanceList = serviceInstanceDAO.getAllServiceInstance(serviceID);
	   return serviceInstanceList;
   }
   
   /**
    * This method returns the service instance object.
    * @return ServiceInstance
    */
   @Override
   @Transactional(readOnly=true)
   public ServiceInstance getInstance(String instanceUUID){
	   ServiceInstance serviceInstance = serviceInstanceDAO.getServiceInstance(instanceUUID);
	   return serviceInstance;
   }
   
   
   /**
    * This method returns the object which maintains the 
    * configuration data of this service instance
    * @param instanceUUID
    * @return List<ServiceInstanceConfig>
    */
   @Override
   @Transactional(readOnly=true)
   public List<ServiceInstanceConfig> getInstanceConfiguration(String instanceUUID){
	   Long instanceID = serviceInstanceDAO.getInstanceId(instanceUUID);

       // An unknown instance UUID yields null here instead of an empty list.
       if (instanceID != null) {
           return serviceInstanceMetadatDao.getServiceInstanceConfiguration(instanceID);
       }

       return null;
	
   }
   
   /**
    * This method returns the list of all the service instances.
    * @return List<ServiceInstance>
    */
   @Override
   @Transactional(readOnly=true)
   public List<ServiceInstance> getAllServiceInstances(){
	   List<ServiceInstance> serviceInstancesList = serviceInstanceDAO.getAllServiceInstances();
	   return serviceInstancesList;
   }
   
   /**
    * This method updates the existing service instance.
    * @param serviceInstance
    */
   @Override
   @Transactional
   public void updateServiceInstance(ServiceInstance serviceInstance){
	   // Uses merge rather than save, unlike saveServiceInstance and updateEventMarker below.
	   serviceInstanceDAO.merge(serviceInstance);
	   
   }   
   /**
    * REQUIRES_NEW commits the marker in its own transaction, separate from any caller's
    * transaction, so a later rollback by the caller does not undo it.
    */
   @Override
   @Transactional(propagation = Propagation.REQUIRES_NEW)
   public void updateEventMarker(String serviceInstanceUuid, String marker) {
       // The lookup result is not null-checked, so an unknown UUID ends in a NullPointerException
       // on the next line.
       ServiceInstance serviceInstance = getInstanceByUUID(serviceInstanceUuid);
       serviceInstance.setEventMarker(marker);
       // Clearing lockJob together with storing the marker means both changes are committed in the
       // same new transaction.
       serviceInstance.setLockJob(false);
       serviceInstanceDAO.save(serviceInstance);
   }
   
   @Override
   @Transactional
   public void saveServiceInstance(ServiceInstance serviceInstance) {
       serviceInstanceDAO.save(serviceInstance);
   }
   
   @Override
   @Transactional(readOnly = true)
   public List<ServiceInstance>getAllInstances(String serviceUuid){
	  // The service is resolved from its UUID and the resulting entity is passed to the DAO.
	  return serviceInstanceDAO.getAllServiceInstances(getService(serviceUuid));
   }

/**
 * Has no method-level annotation, so it runs in the class-level read-write transaction; the same
 * holds for the other unannotated methods below.
 */
@Override
public List<com.galvedex.model.Service> getAllServicesByCategory(String category) {
	return serviceDAO.getAllServicesByCategory(category);	
}

@Override
public List<com.galvedex.model.Service> getAllEnabledServices(String category) {
	return serviceDAO.getAllEnabledServices(category);	
}

@Override
public ServiceInstance getInstanceByUUID(String instanceUUID) {
	return serviceInstanceDAO.getInstanceByUUID(instanceUUID);
}

@Override
public ServiceResourceType getServiceResourceTypeById(long id) {
    return serviceResourceTypeDAO.find(id);
}

@Override
public List<String> getAllCategories(String type) {
	return serviceDAO.getAllCategories(type);
}

@Override
public List<ServiceInstanceConfig> getInstanceConfiguration(ServiceInstance instance,
        ServiceInstanceConfigurer type) {
    // Filters the instance's configuration entries by the configurer type.
    return serviceInstanceMetadatDao
            .findByTargetTypeId(type, instance);

}

@Override
public Map<String, Integer> getServiceCountPerCategory(List<com.galvedex.model.Service> services) {
	// Counts services per category and adds an "All" entry holding the total; for categories [A,
	// B, A] the result is {A=2, B=1, All=3}.
	Map<String, Integer> servicesCountPerCategory = new HashMap<String, Integer>();
	for(com.galvedex.model.Service service : services){
		// get the count per category, If not present, put the category to map with count 1
		Integer count = servicesCountPerCategory.get(service.getCategory());
		if(count == null){
			servicesCountPerCategory.put(service.getCategory(),1);
		}else{
			// The pre-increment raises the count before it is stored back, so a second A turns 1
			// into 2.
			servicesCountPerCategory.put(service.getCategory(), ++count);
		}
	}
	// This total is written after the loop, so a category literally named "All" would be
	// overwritten by it.
	servicesCountPerCategory.put("All", services != null ? services.size() : 0);
	return servicesCountPerCategory;
}


@Override
public void persistCloudServiceRoles(Roles cloudServiceRoles, Map<String, List<String>> profileRoleMapping)
{
		// The keys are profile ids in decimal text form; Long.parseLong throws
		// NumberFormatException for any key that is not numeric.
		Set<String> profileIds = profileRoleMapping.keySet();
		for (String profileId : profileIds) {
			Profile profile = profileService.getProfile(Long.parseLong(profileId));

			List<String> roles = profileRoleMapping.get(profileId);
			// Profiles mapped to a null or empty role list are looked up but left unchanged.
			if (CollectionUtils.isNotEmpty(roles)) {
				//Add the selected roles to the profiles
				profileService.update(profile, roles.toArray(new String[roles.size()]));
			}
		}
}

@Override
@Transactional(readOnly=true)
public ServiceInstanceConfig getInstanceConfiguration(String configName, ServiceInstance instance,
        ServiceInstanceConfigurer serviceInstanceConfigurer) {
    // Several configs may match the name; only the first one returned by the DAO is used, and null
    // is returned when none match.
    List<ServiceInstanceConfig> configs =
            serviceInstanceMetadatDao.findByTargetTypeIdAndName(configName, serviceInstanceConfigurer, instance, null);
    if (!configs.isEmpty()) {
        return configs.get(0);
    }
    return null;
}

@Override
public List<ServiceUsageTypeUomScale> getServiceUsageTypeUomScales(String serviceUuid,String uomName) {
	// The service is not null-checked, so an unknown UUID throws a NullPointerException when its
	// usage types are read.
	com.galvedex.model.Service service = getService(serviceUuid);
	List<ServiceUsageTypeUomScale> scalesToBeReturned = new ArrayList<ServiceUsageTypeUomScale>();	
	List<ServiceUsageType> serviceUsageTypes = service.getServiceUsageTypes();
	for(ServiceUsageType serviceUsageType : serviceUsageTypes){
		ServiceUsageTypeUom serviceUsageTypeUom = serviceUsageType.getServiceUsageTypeUom();
		// The name comparison is case-sensitive. The break means only the first usage type with a
		// matching UOM contributes its scales; the result is an empty list when nothing matches.
		if (serviceUsageTypeUom.getName().equals(uomName)) {
			scalesToBeReturned.addAll(serviceUsageTypeUom.getServiceUsageTypeUomScale());
			break;	
		}
	}
	return scalesToBeReturned;
}


@Override
public ServiceUsageType getServiceUsageTypeById(long id) {
	return serviceUsageTypeDAO.find(id);	
}

@Override
public ServiceResourceType getServiceResourceType(String serviceInstanceUuid, String resourceTypeName) {
    ServiceResourceType serviceResourceType = null;
    // A blank UUID or name returns null without touching the database.
    if (StringUtils.isNotBlank(serviceInstanceUuid) && StringUtils.isNotBlank(resourceTypeName)) {
        ServiceInstance serviceInstance = getInstanceByUUID(serviceInstanceUuid);
        serviceResourceType = getServiceResourceType(resourceTypeName, serviceInstance);
    }
    return serviceResourceType;
}

/**
 * Searches the service of the given instance linearly by exact, case-sensitive resource-type name
 * and returns the first match. It returns null when the instance is null or no name matches.
 */
private ServiceResourceType getServiceResourceType(String resourceTypeName, ServiceInstance serviceInstance) {
    ServiceResourceType serviceResourceType = null;
    if (serviceInstance != null) {
        com.galvedex.model.Service service = serviceInstance.getService();
        List<ServiceResourceType> resourceTypes = service.getServiceResourceTypes();
        for (ServiceResourceType resType : resourceTypes) {
            if (resType.getResourceTypeName().equals(resourceTypeName)) {
               serviceResourceType = resType;
               break;
            }
        }
    }
    return serviceResourceType;
}



@Override
public List<ServiceResourceTypeGroupComponent> getResourceComponents(String serviceInstanceUuid, String resourceTypeName) {
	// Always returns a fresh list, which is empty when the resource type cannot be found.
	List<ServiceResourceTypeGroupComponent> serviceResourceTypeGroupComponents = new ArrayList<ServiceResourceTypeGroupComponent>();
	ServiceResourceType serviceResourceType = getServiceResourceType(serviceInstanceUuid, resourceTypeName);
	if (serviceResourceType != null) {
		serviceResourceTypeGroupComponents.addAll(serviceResourceType.getServiceResourceGroupsComponents());
	}
	return serviceResourceTypeGroupComponents;
}

@Override
@Transactional
public List<ServiceResourceType> getAvailableResourceTypesForSystem(String serviceInstanceUuid) {
    // Resolves the system tenant and the portal system user to their handles for this instance. A
    // missing handle is passed on as a null handle string.
    TenantHandle tenantHandle = tenantService.getTenantHandle(tenantService.getSystemTenant().getUuid(), serviceInstanceUuid);
    UserHandle userHandle = userService.getUserHandleByServiceInstanceUuid(tenantService.getSystemUser(Handle.PORTAL).getUuid(), serviceInstanceUuid);
    String systemTenantHandle = tenantHandle == null ? null :  tenantHandle.getHandle();
    String systemUserHandle = userHandle == null ? null :  userHandle.getHandle();
    return getAvailableResourceTypes(serviceInstanceUuid, systemTenantHandle, systemUserHandle);
}

@Override
@Transactional
public List<ServiceResourceType> getAvailableResourceTypes(String serviceInstanceUuid, String tenantHandle, String userHandle) {
    // The result stays empty when the instance is unknown or its connector is not a
    // CloudConnector.
    List<ServiceResourceType> availableResourceTypes = new ArrayList<ServiceResourceType>();
    ServiceInstance serviceInstance = getInstanceByUUID(serviceInstanceUuid);
    if (serviceInstance != null) {
        BaseConnector baseConnector = connectorManagementService.getServiceInstance(serviceInstanceUuid);
        if (baseConnector != null && baseConnector instanceof CloudConnector) {
            CloudConnector cloudConnector = (CloudConnector) baseConnector;
            MetadataRegistry baseMetadataRegistry = cloudConnector.getMetadataRegistry();
            // A dynamic registry asks the connector which types exist for these handles. Each
            // reported name is mapped to the service's stored resource type, and unknown names are
            // dropped: if the connector reports [VM, Bogus] and the service defines VM and Volume,
            // the result is [VM].
            if (baseMetadataRegistry instanceof DynamicResourceTypeMetadataRegistry) {
                logger.debug("##### Calling SPI Map<String, String> getResourceTypes(String tenantHandle, String userHandle)");
                List<String> resourceTypes = ((DynamicResourceTypeMetadataRegistry)baseMetadataRegistry).getResourceTypes(tenantHandle, userHandle);
                if (CollectionUtils.isNotEmpty(resourceTypes)) {
                    for (String resourceType : resourceTypes) {
                        ServiceResourceType serviceResourceType = getServiceResourceType(resourceType, serviceInstance);
                        if (serviceResourceType != null) {
                            availableResourceTypes.add(serviceResourceType);
                        }
                    }
                }
            } else {
                // A non-dynamic registry returns every resource type the service defines, without
                // consulting the handles.
                availableResourceTypes = serviceInstance.getService().getServiceResourceTypes();
            }
        } 
    } 
    return availableResourceTypes;
}

@Override
public List<Map<String, String>> getApiCredentials(User user, Tenant currentTenant,
		String password, Locale locale, Boolean isTenant) {
    boolean authenticated = false;
	List<Map<String, String>> credentialList = new ArrayList<Map<String, String>>();
    // With the directory service enabled, the password is not checked here and the user counts as
    // authenticated. Otherwise the user's own authenticate(password) decides.
    if (config.getBooleanValue(Configuration.Names.com_pelvaro_cpbm_portal_directory_service_enabled)) {
        authenticated = true; 
    } else {
        authenticated = user.authenticate(password);
    }
	if (authenticated) {
		Iterator<?> handlesIterator = null;
	    Object handle = null;
	    // isTenant is unboxed, so a null Boolean throws a NullPointerException. True reads the
	    // tenant's handles, and false reads the user's handles.
	    if(isTenant) {
	    	Tenant effectiveTenant = null;
	    	String tenantPara = currentTenant.getParam();
	    	// The tenant is reloaded through its param so that its handle set comes from the
	    	// service rather than from the passed object.
	    	effectiveTenant = tenantService.get(tenantPara);
	    	Set<TenantHandle> tenantHandles = effectiveTenant.getTenantHandles();
	    	if(tenantHandles != null) {
            	handlesIterator = tenantHandles.iterator();
            }
	    }else {
		    Set<UserHandle> userHandles = user.getUserHandles();
            if (userHandles != null) {
                handlesIterator = userHandles.iterator();
            }
	    }

    	// A null iterator, meaning no handle set, leaves the loop at once and the result empty.
    	while (handlesIterator != null && handlesIterator.hasNext()) {
        	handle = handlesIterator.next();
    		Map<String, String> credentialMap =
    	            new HashMap<String, String>();
    		if(isTenant){
    			// Handles that are not ACTIVE are skipped and produce no credential entry.
    			if(!((TenantHandle)handle).getState().equals(TenantHandle.State.ACTIVE)){
    				continue;
    			}
    			credentialMap = ((TenantHandle) handle).getApiCredentials();
    		}
    		else{
    			if(!((UserHandle)handle).getState().equals(UserHandle.State.ACTIVE)){
    				continue;
    			}
    			credentialMap = ((UserHandle) handle).getApiCredentials();
    		}
    		String serviceInstanceUUID = null;
    		// Handles whose credential map is null are skipped as well.
    		if (credentialMap != null) {
        		if(isTenant){
        			serviceInstanceUUID = ((TenantHandle)handle)
                                    .getServiceInstanceUuid();
        		}else{
        			serviceInstanceUUID = ((UserHandle)handle)
                            .getServiceInstanceUuid();
        		}
	    		// The instance is not null-checked, so a handle pointing to an unknown instance
	    		// UUID throws a NullPointerException on the next line.
	    		ServiceInstance instance =
                    getInstance(serviceInstanceUUID);
                
                // Instances of services whose type is "OSS" are left out of the credential list.
                if (instance.getService().getType().equals("OSS")) {
                    continue;    
                }
                
                /*
                 * Localize the service name.
                 */
	    		String instanceName = instance.getName();
	    		com.galvedex.model.Service service = instance.getService();
                String serviceName = service.getServiceName();
                // The service name is replaced by its localized message under key
                // "<serviceName>.service.name"; the name, service UUID and instance name are
                // written into a copy of the handle's credential map.
                serviceName = messageSource.getMessage(serviceName + ".service.name", null, locale);
                credentialMap = new HashMap<String, String>(credentialMap);
                credentialMap.put("ServiceName", serviceName);
                credentialMap.put("ServiceUuid", service.getUuid());
                credentialMap.put("InstanceName", instanceName);
                credentialList.add(credentialMap);
    		}
    	}
	}
	return credentialList;
	 
}

@Override
public Map<String, String> getAccountControls(Tenant tenant, String instanceParam) {
    // The cast runs before the null check, so a connector that is not a CloudConnector throws
    // ClassCastException. A null connector yields an empty map.
    CloudConnector connector = (CloudConnector) connectorManagementService.getServiceInstance(instanceParam);
    Map<String, String> resLimitMap = new HashMap<String,String>();
    if(connector != null)
    {
        resLimitMap = connector
                .getAccountLifeCycleHandler().getControls(tenant);
    }
    
    return resLimitMap;
}

@Override
public Map<String, String> getUserControls(User user, String instanceParam) {
    // Same cast-before-check order as getAccountControls: a null connector gives an empty map, and
    // a non-cloud connector throws.
    CloudConnector connector = (CloudConnector) connectorManagementService.getServiceInstance(instanceParam);
    Map<String, String> resLimitMap = new HashMap<String,String>();
    if(connector != null)
    {
        
        resLimitMap = connector
                .getUserLifeCycleHandler().getControls(user);
    }
    
    return resLimitMap;
}

@Override
public String getJspPath(com.galvedex.model.Service service) {
 String jspProvidedByService = null;
 List<ServiceConfiguration> serviceConfigurationList =  configurerService.findByConfigurer(service);
 if (CollectionUtils.isNotEmpty(serviceConfigurationList)) {
     // The loop does not break, so if several configurations are named "EDITOR", the last one
     // wins. The method returns null when there is none.
     for (ServiceConfiguration serviceConfiguration :serviceConfigurationList ) {
         if ("EDITOR".equals(serviceConfiguration.getName())) {
             jspProvidedByService = serviceConfiguration.getValue();
         }
     }
 } 
    
 return jspProvidedByService;
}

@Override
public String getTermsAndConditions(com.galvedex.model.Service service,
        Locale locale) {
    String file = "";
    String content = "";
    // For locale en_US the file is <dataDir>TermsAndConditions_en_US.txt. Without a locale it is
    // <dataDir>TermsAndConditions.txt.
    if (locale != null) {
        file = getServicesDataDirectory(service) + "TermsAndConditions"
                + "_" + locale.toString() + ".txt";
    } else {
        file =
                getServicesDataDirectory(service) + "TermsAndConditions" + ".txt";
    }

    content = FileUtils.getFileContent(file);

    // Empty localized content falls back to the default file. With a null locale, this reads the
    // same default file a second time.
    if (StringUtils.isEmpty(content)) {
        content = FileUtils.getFileContent(getServicesDataDirectory(service)
                + "TermsAndConditions" + ".txt");
    }   
    return content;
}

private String getServicesDataDirectory(com.galvedex.model.Service service) {

    // Converts the configured path to platform separators and appends serviceName_vendorVersion
    // with a trailing separator. For example, "/data/services", service "Foo" and version "1.0"
    // give "/data/services/Foo_1.0/" on Unix.
    return FilenameUtils.separatorsToSystem(config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_settings_services_datapath))
        + File.separator + service.getServiceName() + "_" + service.getVendorVersion() + File.separator; 
}

@Override
public List<Roles.Role> getRolesForService(com.galvedex.model.Service service) {
    Roles role = getRoles(service);
    // Returns null when serviceDefinition.xml could not be read or parsed.
    return role != null ? role.getRole() : null;
}

@Override
public Map<String, List<Roles.Role>> getTenantAndGlobalRoles(com.galvedex.model.Service service) {
    Map<String, List<Roles.Role>> roleMap = new HashMap<String, List<Roles.Role>>();
    List<Roles.Role> roles = getRolesForService(service);
    List<Roles.Role> globalRoles = new ArrayList<Roles.Role>();
    List<Roles.Role> tenantRoles = new ArrayList<Roles.Role>();
    if (!CollectionUtils.isEmpty(roles)) {
        for (Roles.Role role : roles) {
            // Scope.valueOf throws IllegalArgumentException for a scope string that is not an enum
            // constant. Roles within the GLOBAL_ADMIN scope are global, and all others count as
            // tenant roles.
            if (SecurityContextScope.isInScope(SecurityContextScope.Scope.valueOf(role.getScope())
                    , SecurityContextScope.Scope.GLOBAL_ADMIN)) {
                globalRoles.add(role);
            } else {
                tenantRoles.add(role);
            }
        }
    }
    // Both keys are always present, each holding an empty list when the service has no roles.
    roleMap.put("GLOBAL_ROLES", globalRoles);
    roleMap.put("TENANT_ROLES", tenantRoles);
    return roleMap;
}

@Override
public Roles getRoles(com.galvedex.model.Service service) {
    BootstrapServiceXmlBean bootstrapXmlBean = null;
    String filepath = getServicesDataDirectory(service) + "serviceDefinition.xml";
    try {
        // Reuses the shared JAXBContext held by ConnectorManagementService and creates a fresh
        // Unmarshaller for each call, since JAXBContext is thread-safe but Unmarshaller is not.
        JAXBContext jc = connectorManagementService.getJc();
        Unmarshaller unmarshaller = jc.createUnmarshaller();
        bootstrapXmlBean = (BootstrapServiceXmlBean) unmarshaller.unmarshal(new File(filepath));
    } catch (JAXBException e) {
        // A missing or invalid file is only logged, and the method then returns null.
        logger.error("Unexpected error..", e);
    }
    return bootstrapXmlBean != null ? bootstrapXmlBean.getRoles() : null;
}

@Override
public Map<String, Integer> getInstanceCountPerCategoryMap(Map<ServiceInstance, Boolean> serviceInstanceMap)
{
	// Counts instances per category from the map's keys and ignores the Boolean values; keys in A,
	// A, B give {A=2, B=1, All=3}.
	Map<String, Integer> serviceInstancesCountPerCategory = new HashMap<String, Integer>();
    for(Map.Entry<ServiceInstance, Boolean> entry : serviceInstanceMap.entrySet())
    {
    	// get the count per category, If not present, put the category to map with count 1
		Integer count = serviceInstancesCountPerCategory.get(entry.getKey().getCategory());
		if(count == null){
			serviceInstancesCountPerCategory.put(entry.getKey().getCategory(),1);
		}else{
			serviceInstancesCountPerCategory.put(entry.getKey().getCategory(), ++count);
		}
		// "All" is rewritten with the map size on every pass, so an empty map produces no "All"
		// key at all, whereas the per-service count always adds one.
		serviceInstancesCountPerCategory.put("All", serviceInstanceMap.entrySet() != null ? serviceInstanceMap.entrySet().size() : 0);
    }
    return serviceInstancesCountPerCategory;
}

@Override
public List<ServiceUsageType> getUsageTypesWithNoProduct(ServiceInstance instance) {
	// Takes the last revision in the returned list. An empty list throws
	// IndexOutOfBoundsException.
	List<Revision> allRPBRevisions = productService.getAllRevisions(null);
	Revision productRevision = allRPBRevisions.get(allRPBRevisions.size() - 1);
	Map<ServiceUsageType,List<Product>> usageTypeProductMap = productService.getProductsByUsageType(productRevision,instance);
	
	List<ServiceUsageType> usageTypeListWithNoProduct = new ArrayList<ServiceUsageType>();
	for (ServiceUsageType serviceUsageType : instance.getService().getServiceUsageTypes() ) {
		// A usage type counts as having no product when it is missing from the map or is mapped to
		// a null or empty product list.
		if ( usageTypeProductMap.containsKey(serviceUsageType) ){
			if (usageTypeProductMap.get(serviceUsageType) == null || usageTypeProductMap.get(serviceUsageType).size() == 0 ){
				usageTypeListWithNoProduct.add(serviceUsageType);	
			}
		}
		else {
			usageTypeListWithNoProduct.add(serviceUsageType);
		}
	}
	return usageTypeListWithNoProduct;
	
}

@Override
@Transactional(readOnly=true)
public List<BaseConnector> getEnabledConnectors(List<String> serviceInstanceUuidList) {
    // Defaults rollbackOnException to true, which selects the getServiceInstance lookup.
    return getEnabledConnectors(serviceInstanceUuidList, true);
}

@Override
@Transactional(readOnly=true)
public List<BaseConnector> getEnabledConnectors(List<String> serviceInstanceUuidList, boolean rollbackOnException) {
    List<BaseConnector> enabledServices = new ArrayList<BaseConnector>(serviceInstanceUuidList.size());
    BaseConnector connector = null;
    for (String serviceInstanceUuid : serviceInstanceUuidList) {
        try {
            // true uses getServiceInstance and false uses getServiceInstanceForEnabledServices.
            // Either way, a null result falls back to the OSS lookup below.
            if(rollbackOnException)
            {
                connector = connectorManagementService.getServiceInstance(serviceInstanceUuid);
            }
            else
            {
                connector = connectorManagementService.getServiceInstanceForEnabledServices(serviceInstanceUuid);
            }
            if (connector == null) {
                connector = connectorManagementService.getOSSServiceInstance(serviceInstanceUuid);
            }
            if (connector != null) {
                enabledServices.add(connector);
            }
        } catch (CloudServiceException e) {
            logger.error("error while fetching service instance with uuid " + serviceInstanceUuid, e);
        }
    }
    return enabledServices;
}

@Override 
public String getTermsAndConditions()
{
	// Serves the text cached at startup, without reading the file again.
	return tncString;
}

/**
 * Read the TnC from the file system and store it.
 * 
 * Note: It will be read at start up. if changes are made while the server
 * is up, the server needs to be restarted.
 */
@PostConstruct
public void postInitialization()
{
	// Runs once, after dependency injection, so config is already set when the file location is
	// read.
	fetchCpbmTermsAndCondition();
}

private void fetchCpbmTermsAndCondition()
{
	BufferedReader br = null;
	try
	{
		File file = new File(config.getTncFileLocation());
		br = new BufferedReader(new FileReader(file));

		StringBuilder sb = new StringBuilder();
      	String line = br.readLine();

      	// readLine drops line terminators, so the lines are joined with no separator: a file
      	// holding "a" and "b" on two lines gives "ab".
      	while (line != null) 
      	{
      		sb.append(line);
  	        line = br.readLine();
  	    } 
      	tncString = sb.toString();
	}
	catch(Exception e)
	{
		// Any failure, including a missing file, leaves tncString at its previous value, and the
		// exception itself is not logged. The finally block still closes the reader.
		logger.error("Failed to read CPBM-Terms and Conditions file.");
		return;
	}
	finally
	{
		try
		{
			// br stays null when the FileReader could not be opened, so the close is guarded.
			if (br != null)
				br.close();
		} catch (IOException e) 
		{
		    logger.error("Failed Closing Reader for CPBM-Terms and Conditions file");
		}
		}
	return;
}


}
