package com.pelvaro.cpbm.platform.admin.service.impl;

import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.admin.service.exceptions.ConnectorManagementServiceException;
import com.pelvaro.cpbm.platform.admin.service.utils.BootstrapServiceXmlBean;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceProperty;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceResponse;
import com.pelvaro.cpbm.platform.bootstrap.service.BootstrapActivator;
import com.pelvaro.cpbm.platform.spi.BaseConnector;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;
import com.pelvaro.cpbm.platform.spi.Connector;
import com.pelvaro.cpbm.platform.util.CssdkConstants;
import com.galvedex.model.AccountConfigurationServiceConfigMetadata;
import com.galvedex.model.AccountControlServiceConfigMetadata;
import com.galvedex.model.AccountType;
import com.galvedex.model.Authority;
import com.galvedex.model.BaseServiceConfigurationMetadata;
import com.galvedex.model.Channel;
import com.galvedex.model.ChannelSettingServiceConfigMetadata;
import com.galvedex.model.JsonBean;
import com.galvedex.model.MediationRule;
import com.galvedex.model.Product;
import com.galvedex.model.Profile;
import com.galvedex.model.SecurityContextScope;
import com.galvedex.model.Service;
import com.galvedex.model.ServiceComponentDiscriminator;
import com.galvedex.model.ServiceConfiguration;
import com.galvedex.model.ServiceConfigurationMetadata;
import com.galvedex.model.ServiceFilter;
import com.galvedex.model.ServiceImage;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceConfig;
import com.galvedex.model.ServiceInstanceConfigurer;
import com.galvedex.model.ServiceResourceType;
import com.galvedex.model.ServiceResourceTypeDependency;
import com.galvedex.model.ServiceResourceTypeGeneratedUsage;
import com.galvedex.model.ServiceResourceTypeGroup;
import com.galvedex.model.ServiceResourceTypeGroupComponent;
import com.galvedex.model.ServiceResourceTypeProperty;
import com.galvedex.model.ServiceUsageType;
import com.galvedex.model.ServiceUsageTypeDiscriminator;
import com.galvedex.model.ServiceUsageTypeUom;
import com.galvedex.model.ServiceUsageTypeUomScale;
import com.galvedex.model.ServiceVersionInfo;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.AccountTypeDAO;
import com.galvedex.persistence.AuthorityDAO;
import com.galvedex.persistence.ServiceConfigurationDAO;
import com.galvedex.persistence.ServiceConfigurationMetaDataDAO;
import com.galvedex.persistence.ServiceDAO;
import com.galvedex.persistence.ServiceInstanceConfigurationDAO;
import com.galvedex.persistence.ServiceInstanceDao;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.APIRegistryService;
import com.galvedex.service.AuthorityService;
import com.galvedex.service.ChannelService;
import com.galvedex.service.ConfigurerService;
import com.galvedex.service.ProductService;
import com.galvedex.service.ProfileService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.galvedex.service.exceptions.CloudServiceException;
import com.galvedex.service.exceptions.DuplicateValueForUniqueServiceConfigException;
import com.galvedex.utils.JSONUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.hibernate.Hibernate;
import org.osgi.framework.ServiceReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@Transactional
public class ConnectorManagementServiceImpl implements ConnectorManagementService {
    /**
     * Whole-string match of a name with no whitespace ending in one of the listed extensions,
     * case-insensitive after (?i): "logo.PNG" matches, while "my logo.png" fails on the space and
     * "logo.svg" fails on the extension.
     */
    private static final String IMAGE_PATTERN = "([^\\s]+(\\.(?i)(jpg|jpeg|png|gif|bmp))$)";
    /**
     * Reads services, instances, instance UUIDs and single instance configurations, and persists
     * instance updates for addUpdateAccountControlsForInstance.
     */
    @Autowired
    private ConnectorConfigurationManager   connectorConfigurationManagerService;
    
    /**
     * Resolves the error texts placed on ServiceResponse and in exceptions; every lookup in this
     * class passes a null locale.
     */
    @Resource(name = "messageSource")
    private MessageSource                   messagesource;
    
    @Autowired
    private ServiceDAO                      serviceDAO;
    
    @Autowired
    private AuthorityDAO                    authorityDAO;
    
    @Autowired
    private ServiceInstanceDao              serviceInstanceDAO;
    
    @Autowired
    private AuthorityService                authorityService;
    
    @Autowired
    private ProfileService                  profileService;
    
    @Autowired
    protected UserService                   userService;
    
    @Autowired
    protected TenantService                 tenantService;
    
    @Autowired
    protected ProductService                productService;
    
    @Autowired
    protected APIRegistryService            apiRegistryService;
    
    @Autowired
    protected Configuration                 config;
    
    @Autowired
    private ServiceConfigurationDAO         serviceConfigurationDAO;
    
    @Autowired
    private AccountTypeDAO                  accountTypeDAO;
    
    @Autowired
    protected ConfigurerService             configurerService;
    
    @Autowired
    protected ServiceConfigurationMetaDataDAO serviceConfigurationMetaDataDAO;
    
    /**
     * Set once by postInitialize and then shared by descriptor parsing, both version-record
     * marshalling paths and getJc; it stays null before the post-construct callback runs.
     */
    private JAXBContext                     jc                            = null;
    
    /**
     * Prefix of the text saveServiceType returns for a null service, giving "Invalid
     * Data-serviceType=null".
     */
    private static String                   ERROR_INVALID_DATA_TO_DAO     = "Invalid Data-";
    
    private static Logger                   logger                        = Logger.getLogger(ConnectorManagementServiceImpl.class);
    
    /**
     * Live cloud connectors keyed by service instance UUID; every put goes through the
     * synchronized addUpdateCloudTypeServiceInstance, so its check-then-put cannot interleave with
     * another writer, while readers use the concurrent map without locking.
     */
    private final Map<String, BaseConnector> cloudTypeServiceInstanceMap = new ConcurrentHashMap<String, BaseConnector>();
    /**
     * Live OSS connectors keyed by service category, so each category holds one connector; enable
     * and disable are synchronized, whereas reloadOSSMap replaces an existing entry without that
     * lock.
     */
    private final Map<String, BaseConnector> ossTypeServiceInstanceMap   = new ConcurrentHashMap<String, BaseConnector>();
    /**
     * Bounds the wait in getAdaptorForvalidation to 150 polls of 2000 ms, about 300 seconds,
     * before descriptor validation gives up on the adapter; the instance loader uses its own bound
     * of 10 polls, about 20 seconds.
     */
    private static final int                TRY_COUNT                     = 150;
    private static final int                POLL_AFTER_X_MILLIS           = 2000;
    
    /**
     * Plain substring tests on the raw validation JSON, so only the compact form such as
     * {"required":true} is recognised; a spaced form like "required" : true matches neither
     * pattern.
     */
    private static final String REQUIRED_FALSE_JSON_VALIDATION_PATTERN = "\"required\":false";
    private static final String REQUIRED_TRUE_JSON_VALIDATION_PATTERN = "\"required\":true";
    
    @Autowired
    private ChannelService                  channelService;
    
    @Autowired
    private ServiceInstanceConfigurationDAO serviceInstanceConfigurationDAO;
    
    /**
     * Never throws: any failure in registerService becomes a FAILURE status with the exception
     * attached, and only ConnectorManagementServiceException is also logged here.
     */
    @Override
    @Transactional
    public ServiceResponse register(InputStream serviceXmlInputStream, String bundleSymboliName, String bundleVersion) {
        ServiceResponse serviceRegistrationResponse = new ServiceResponse();
        // FAILURE is preset so that a return path which never sets the status still reports
        // failure to the caller.
        serviceRegistrationResponse.setStatus(ServiceResponse.Status.FAILURE);
        try {
            registerService(serviceXmlInputStream, serviceRegistrationResponse, bundleSymboliName, bundleVersion);
        }
        catch (ConnectorManagementServiceException e) {
            serviceRegistrationResponse.setStatus(ServiceResponse.Status.FAILURE);
            serviceRegistrationResponse.setException(e);
            logger.error("Error while register with input file." + e.getErrorMessage());
        }
        catch (Exception ee) {
            serviceRegistrationResponse.setStatus(ServiceResponse.Status.FAILURE);
            serviceRegistrationResponse.setException(ee);
        }
        return serviceRegistrationResponse;
    }
    
    /**
     * Same contract as the stream variant; getBytes() encodes the XML text with the platform
     * default charset before the parser reads it.
     */
    @Override
    @Transactional
    public ServiceResponse register(String serviceXml, String bundleSymbolicName, String bundleVersion) {
        ServiceResponse serviceRegistrationResponse = new ServiceResponse();
        serviceRegistrationResponse.setStatus(ServiceResponse.Status.FAILURE);
        try {
            // The byte stream is closed by getBootstrapServiceXmlBeanObject once parsing finishes.
            InputStream xmlIs = new ByteArrayInputStream(serviceXml.getBytes());
            registerService(xmlIs, serviceRegistrationResponse, bundleSymbolicName, bundleVersion);
        }
        catch (Exception e) {
            serviceRegistrationResponse.setStatus(ServiceResponse.Status.FAILURE);
            serviceRegistrationResponse.setException(e);
            logger.error("Exception..", e);
        }
        return serviceRegistrationResponse;
    }
    
    /**
     * Adds the instance, rethrows any exception recorded by addUpdateInstance so rollbackFor
     * undoes the saved instance, creates quick products, then for CLOUD services prepares cloud
     * users for the new connector.
     */
    @Override
    @Transactional(rollbackFor = { Exception.class })
    public void addInstance(ServiceInstance serviceInstance, ServiceResponse addInstanceresponse,
            List<HashMap<String, Object>> quickProductList) throws Exception {
        addUpdateInstance(serviceInstance, true, addInstanceresponse);
        // An exception only exists on the response for failures raised inside addUpdateInstance;
        // failures reported through a message alone, such as the singleton limit, carry none.
        if (!addInstanceresponse.getStatus().equals(ServiceResponse.Status.SUCCESS)
                && addInstanceresponse.getException() != null) {
            throw addInstanceresponse.getException();
        }

        // create quick products
        createQuickProducts(serviceInstance, quickProductList);

        // Cloud user setup needs the connector that addUpdateInstance has just put into the cloud
        // map under this instance's UUID.
        if (addInstanceresponse.getStatus().equals(ServiceResponse.Status.SUCCESS)
                && "CLOUD".equalsIgnoreCase(serviceInstance.getService().getType())) {
            Tenant systemTenant = tenantService.getSystemTenant();
            List<User> serviceProviderUsers = userService.getUsersInTenantByProfile(systemTenant, 0, 0, null);
            // getServiceInstance reads the cloud map first, so this returns the connector
            // registered a moment ago rather than building another one.
            Connector connector = (Connector) getServiceInstance(serviceInstance.getUuid());
            for (User user : serviceProviderUsers) {
                // Only enabled users who hold at least one authority belonging to this service are
                // set up against the connector.
                if (user.isEnabled() && user.getAuthorities(serviceInstance.getService()).size() > 0) {
                    // setup technical user.
                    userService.setupUserForCloudOps(user, connector);
                }
            }
        }
    }
    
    /**
     * Rolls back on any recorded exception, whatever status addUpdateInstance reported, before
     * quick products are created for the updated instance.
     */
    @Override
    @Transactional(rollbackFor = { Exception.class })
    public void updateInstance(ServiceInstance serviceInstance, ServiceResponse response,
            List<HashMap<String, Object>> quickProductList) throws Exception {
        addUpdateInstance(serviceInstance, false, response);
        if (response.getException() != null) {
            throw response.getException();
        }
        // create quick products
        createQuickProducts(serviceInstance, quickProductList);
    }

    /*
     * Method to create quick product for instance.
     */
    private void createQuickProducts(ServiceInstance serviceInstance, List<HashMap<String, Object>> quickProductList) {
        // create quick products
        if (quickProductList != null) {
            // Each map must carry "product", "mediationRule" and "productCharges" entries; a
            // missing product or mediation rule ends in a NullPointerException that rolls back the
            // surrounding add or update.
            for (HashMap<String, Object> productMap : quickProductList) {
                Product quickProduct = (Product) (productMap.get("product"));
                quickProduct.setServiceInstance(serviceInstance);
                MediationRule mediationRule = (MediationRule) (productMap.get("mediationRule"));
                // The mediation rule is reduced to one JSON object holding usageTypeId and
                // operator, wrapped in a single-element array, while its conversion factor is
                // passed separately to createProduct.
                JSONArray mediationRuleArray = new JSONArray();
                JSONObject object = new JSONObject();
                object.put("usageTypeId", mediationRule.getServiceUsageType().getId().toString());
                object.put("operator", mediationRule.getOperator());
                mediationRuleArray.put(object);

                // The product is bound to this instance before creation and keyed by the instance
                // UUID and the product's category id.
                productService.createProduct(quickProduct, serviceInstance.getUuid(), quickProduct.getCategory()
                        .getId().toString(), (List) (productMap.get("productCharges")),
                        false, mediationRule.getConversionFactor(), mediationRuleArray);
            }
        }
    }
    
    /**
     * Shared add/update path: checks the singleton limit, checks unique property values, builds
     * the connector, saves or merges the instance, registers the connector in the matching map and
     * with the API registry, and reports SUCCESS only when every step returned "SUCCESS".
     */
    private ServiceResponse addUpdateInstance(ServiceInstance serviceInstance, boolean add, ServiceResponse response) {
        response.setStatus(ServiceResponse.Status.FAILURE);
        try {
            Service service = serviceInstance.getService();
            // The singleton limit applies only to adds; for example a singleton service that
            // already has one instance gets the singleton error message and nothing is saved.
            if (service.getSingleton() && add) {
                Long count = serviceInstanceDAO.getServiceInstanceCount(service.getId());
                if (count >= 1) {
                    response.setMessage(messagesource.getMessage("serviceInstance.singleton.Error", null, null));
                    return response;
                }
            }
            BaseConnector cservice = null;
            
            try {
                // The service is passed as the configurer, so only configuration values set at
                // service level are checked for duplicates across instances.
                validateUniquePropValue(serviceInstance, service);
            }
            catch (DuplicateValueForUniqueServiceConfigException e) {
                response.setMessage(e.getErrorMessage());
                response.setException(e);
                return response;
            }
            
            try {
                // The connector is built from the unsaved instance's configuration before anything
                // is persisted, so a failing factory leaves the database untouched.
                cservice = getConnectorImplementation(serviceInstance);
            }
            catch (Exception e) {
                response.setMessage(e.getMessage());
                response.setException(e);
                return response;
            }
            String sresponse = null;
            // A factory that returns null from initialize, or an adapter missing from the OSGi
            // registry, lands in the final else branch with a creation error.
            if (cservice != null) {
                if (add) {
                    // merge returns the managed copy, so the variable is reassigned and later
                    // reads use the persisted UUID and service.
                    serviceInstance = serviceInstanceDAO.save(serviceInstance);
                }
                else {
                    serviceInstance = serviceInstanceDAO.merge(serviceInstance);
                }
                
                // Cloud connectors are keyed by instance UUID: an add fails when the UUID is
                // already mapped and an update fails when it is not mapped yet.
                if (serviceInstance.getService().getType().equals(CloudConnectorFactory.ConnectorType.CLOUD.toString())) {
                    sresponse = addUpdateCloudTypeServiceInstance(serviceInstance.getUuid(), cservice, add);
                }
                else {
                    // An enabled OSS service replaces the connector already held for its category;
                    // a disabled one leaves the map untouched and still counts as success.
                    if (service.getEnabled()) {
                        sresponse = reloadOSSMap(service.getCategory(), cservice);
                    }
                    else {
                        sresponse = "SUCCESS";
                    }
                }
                
                if (serviceInstance.getService().getType().equals(CloudConnectorFactory.ConnectorType.CLOUD.toString())) {
                    // The boolean tells the API registry whether this is a first registration
                    // (add) or a re-registration (update) of the instance UUID.
                    try {
                        if (add) {
                            apiRegistryService.register(serviceInstance.getUuid(), true);
                        }
                        else {
                            apiRegistryService.register(serviceInstance.getUuid(), false);
                        }
                    }
                    catch (DataIntegrityViolationException e) {
                        // A duplicate registry entry sets only a message and returns early, so the
                        // caller sees FAILURE without an exception and the DAO work already done
                        // is not rethrown.
                        logger.error("Exception..", e);
                        response.setMessage(messagesource.getMessage("serviceinstance.duplicate.handle.error", null,
                                null));
                        return response;
                    }
                }
                // A null result means the UUID or connector was missing; any other non-"SUCCESS"
                // value comes from the map checks above.
                if (sresponse == null || !sresponse.equals("SUCCESS")) {
                    logger.debug(" Instance Could not be added, service=" + serviceInstance.getService().getServiceName()
                            + " version=" + serviceInstance.getService().getVendorVersion());
                    response.setMessage(messagesource.getMessage("serviceInstance.Creation.Error", null, null));
                }
                else {
                    logger.debug("Successfully added instance of service="
                            + serviceInstance.getService().getServiceName() + " version="
                            + serviceInstance.getService().getVendorVersion());
                    response.setStatus(ServiceResponse.Status.SUCCESS);
                }
            }
            else {
                // Reached when the factory could not be located or its initialize returned null.
                logger.debug(" Instance Could not be added, service=" + serviceInstance.getService().getServiceName()
                        + " version=" + serviceInstance.getService().getVendorVersion()
                        + "  ADAPTOR  returned  null on initialize");
                response.setMessage(messagesource.getMessage("serviceInstance.Creation.Error", null, null));
            }
        }
        catch (Exception e) {
            // Unexpected failures are attached to the response, which is how addInstance and
            // updateInstance learn they must rethrow.
            response.setException(e);
            logger.error("Exception..", e);
        }
        return response;
    }
    
    /**
     * Validates a descriptor and returns its service name only when no service with the same
     * adapter reference or name is installed; an installed service with a different vendor version
     * is upgraded in place, its instances are loaded, and the method still throws "Service already
     * registered". Returns null when isValidServiceXml rejects the descriptor.
     */
    @Override
    public String validateServiceXml(InputStream xmlInputStream, String bundleSymbolicName, String bundleVersion,
            ServiceResponse response) throws ConnectorManagementServiceException {
        
        // Parsing closes the stream, so the same stream cannot be parsed a second time by the
        // caller.
        BootstrapServiceXmlBean bootStrapServXmlBean = getBootstrapServiceXmlBeanObject(xmlInputStream);
        BootstrapServiceXmlBean.Bootstrap bootStrap = bootStrapServXmlBean.getBootstrap();
        // The response message is set inside the validator for the failures it reports.
        if (!isValidServiceXml(bootStrapServXmlBean, bundleSymbolicName, bundleVersion, response)) {
            return null;
        }
        // check if service already exists.
        BootstrapServiceXmlBean.Bootstrap.Id id = bootStrap.getId();
        String serviceName = id.getValue();
        String adapterRef = bootStrap.getConnector().getRef();
        // The adapter reference, not the service name, identifies an installed service; only the
        // first match is used.
        List<Service> serviceList = getServiceByAdapterReference(adapterRef);
        Service currentInstalledService = null;
        if (serviceList.size() > 0) {
            response.setServiceName(serviceName);
            response.setVersion(bundleVersion);
            
            currentInstalledService = serviceList.get(0);
            // Captured before the update because updateService can add account configuration
            // metadata, and postUpdateProcess needs the pre-update count to decide whether to
            // write the editor configuration.
            int currentAccConfigSize = currentInstalledService.getAccountConfigServiceConfigMetadata().size();
            response.setExistingServiceId(currentInstalledService.getId());
            
            List<String> changeLogList = new ArrayList<String>();
            // Vendor versions are compared as exact strings, so "1.0" and "1.0.0" count as
            // different and trigger an upgrade.
            if (!StringUtils.equals(bootStrap.getVendor().getVersion(), currentInstalledService.getVendorVersion())) {
                logger.debug("update-service-detected for bundle=" + bundleSymbolicName);
                try {
                    List<Long> removedConfigPropertyId = new ArrayList<Long>();
                    // Removed configuration property ids are collected here and deleted only in
                    // postUpdateProcess, after the first merge has made the service managed.
                    updateService(bootStrapServXmlBean, currentInstalledService, changeLogList, removedConfigPropertyId);
                    
                    // The first merge returns the managed instance that postUpdateProcess works
                    // on; the second merge writes what postUpdateProcess changed.
                    currentInstalledService = serviceDAO.merge(currentInstalledService);
                    postUpdateProcess(currentInstalledService, removedConfigPropertyId, bootStrap,
                            bootStrapServXmlBean, currentAccConfigSize);
                    serviceDAO.merge(currentInstalledService);
                }
                catch (ConnectorManagementServiceException e) {
                    throw e;
                }
                catch (Exception e) {
                    throw new ConnectorManagementServiceException("Un Expected Exception", e);
                }
            }
            // Reached whether or not an upgrade ran, so callers treat this exception as the normal
            // outcome for an installed service.
            response.setMessage("Service already registered");
            /* to enable service config props  if the bundle is started after the server startup. */
            loadServiceInstanceObjects(serviceList.get(0).getUuid());
            throw new ConnectorManagementServiceException("Service already registered", new Exception(
                    "Service already registered"));
        }
        else {
            // a service with the same name may already be registered under another adapter reference.
            List<Service> serviceListByname = getServiceByServiceName(serviceName);
            // A name clash with a service under another adapter reference is rejected rather than
            // upgraded.
            if (serviceListByname != null && serviceListByname.size() > 0) {
                response.setMessage("Service already registered");
                throw new ConnectorManagementServiceException("Invalid values in service xml", new Exception(
                        "Service already registered"));
            }
        }
        // check image types are unique
        Set<String> uniqueImageTypes = new HashSet<String>();
        // Image types must be unique within the descriptor; two images both typed "logo" are
        // rejected.
        for (BootstrapServiceXmlBean.Bootstrap.Image image : bootStrap.getImage()) {
            String imageType = image.getType();
            if (uniqueImageTypes.contains(imageType)) {
                throw new ConnectorManagementServiceException("More than one images for same type", new Exception(
                        "Service already registered"));
            }
            uniqueImageTypes.add(imageType);
        }
        
        // check locales.
        String connectorLocales = bootStrap.getLocales();
        // Locales are comma-separated and each is trimmed and compared case-insensitively with the
        // supported list, so "en_US, FR_fr" is split into "en_US" and "FR_fr"; an unsupported
        // locale is only logged and does not fail validation.
        String connectorLocaleList[] = connectorLocales.split(",");
        for (String connectorLocale : connectorLocaleList) {
            boolean supportedLocale = false;
            for (String cpbmLocale : CssdkConstants.SUPPORTED_LOCALES) {
                if (connectorLocale.trim().compareToIgnoreCase(cpbmLocale) == 0) {
                    supportedLocale = true;
                    break;
                }
            }
            if (!supportedLocale) {
                logger.warn(serviceName + " has unsupported locale: " + connectorLocale);
            }
        }
        return serviceName;
    }
    
    /**
     * Parses the descriptor into the JAXB bean with XSD validation and a DOCTYPE-refusing SAX
     * reader; any parse or schema error is wrapped in ConnectorManagementServiceException, and the
     * stream is closed in every case.
     */
    private BootstrapServiceXmlBean getBootstrapServiceXmlBeanObject(InputStream xmlInputStream)
            throws ConnectorManagementServiceException {
        // Parse the XML document and get the object model.
        try {
            // Uses the shared JAXB context from postInitialize; a fresh unmarshaller per call
            // keeps the schema setting local to this parse.
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            // The XSD is loaded as a resource relative to this class's package, so it has to ship
            // beside the class.
            Schema schema = sf.newSchema(getClass().getResource("serviceDefinition.xsd"));
            // With the schema set, any schema violation fails the unmarshal instead of producing a
            // partly filled bean.
            unmarshaller.setSchema(schema);
            // parse without DTDs so that no external entities are resolved
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            // With this feature on, any document carrying a DOCTYPE declaration is refused by the
            // parser.
            spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            XMLReader xmlReader = spf.newSAXParser().getXMLReader();
            // The SAXSource routes parsing through the configured reader, so the DOCTYPE rule
            // applies to the unmarshal.
            BootstrapServiceXmlBean serviceXmlBean = (BootstrapServiceXmlBean) unmarshaller.unmarshal(new SAXSource(
                    xmlReader, new InputSource(xmlInputStream)));
            return serviceXmlBean;
        }
        catch (Exception e) {
            logger.error(e);
            throw new ConnectorManagementServiceException("Invalid service xml- Error parsing servicexml ", e);
        }
        finally {
            try {
                /*
                 * Always close the input stream before returning.
                 */
                xmlInputStream.close();
            }
            catch (Exception e) {
                logger.error(e);
            }
        }
    }
    
    /**
     * Returns false rather than throwing: every failure below, including the ones thrown inside,
     * is caught at the end and logged, and the response message is set for the version-mapping and
     * validation-JSON failures.
     */
    private Boolean isValidServiceXml(BootstrapServiceXmlBean bootStrapServXmlBean, String bundleSymbolicName,
            String bundleVersion, ServiceResponse response) {
        
        try {
            BootstrapServiceXmlBean.Bootstrap bootStrap = bootStrapServXmlBean.getBootstrap();
            BootstrapServiceXmlBean.Bootstrap.Id id = bootStrap.getId();
            String type = id.getType();
            String category = id.getCategory();
            
            String adapterRef = bootStrap.getConnector().getRef();
            String xmlVendorVersion = bootStrap.getVendor().getVersion();
            // Boolean.valueOf treats anything but a case-insensitive "true", including null, as
            // false.
            Boolean singleton = Boolean.valueOf(id.getSingleton());
            
            // May block for up to about 300 seconds while the adapter bundle starts.
            CloudConnectorFactory<?> adaptor = getAdaptorForvalidation(adapterRef);
            // ValidateVendorVersion
            String validationStatus = validateXmlAndBundleMapping(adaptor, xmlVendorVersion, bundleVersion, type,
                    category, singleton);
            // A non-null status means one of the mapping rules failed; the text becomes part of
            // the response message.
            if (validationStatus != null) {
                StringBuilder validationError = new StringBuilder("Invalid values in service xml," + validationStatus
                        + ", for service.." + bootStrap.getId().getValue());
                response.setMessage(validationError.toString());
                throw new ConnectorManagementServiceException(validationError.toString(), new Exception(validationStatus));
            }
            
            List<BootstrapServiceXmlBean.Bootstrap.Image> images = bootStrap.getImage();
            for (BootstrapServiceXmlBean.Bootstrap.Image image : images) {
                String logoFileName = image.getValue();
                // Blank image names are not checked against the extension pattern.
                if (!logoFileName.trim().equals("")) {
                    Pattern pattern = Pattern.compile(IMAGE_PATTERN);
                    Matcher matcher = pattern.matcher(logoFileName);
                    // The pattern is recompiled per image; a failing name throws the localized
                    // extension error, which the outer catch turns into a false result.
                    if (!matcher.matches()) {
                        throw new ConnectorManagementServiceException(messagesource.getMessage(
                                "error.custom.image.logo.extension.type", null, null), new Exception(messagesource
                                .getMessage("error.custom.image.logo.extension.type", null, null)));
                    }
                }
            }
            try {
                validateJSONConfigurationtring(bootStrap);
            }
            catch (Exception e) {
                StringBuilder validationError = new StringBuilder(
                        "Invalid values in service xml,Invalid Validation Json String");
                response.setMessage(validationError.toString());
                throw new ConnectorManagementServiceException(validationError.toString(), e);
            }
        }
        catch (Exception e) {
            // Swallowing here is why registerService has to turn a null bean into its own "Invalid
            // service xml" exception.
            logger.error("", e);
            return false;
        }
        return true;
    }

    /**
     * Validates the json string provided for each property in the configuration.
     * 
     * @param bootStrap
     * @throws Exception indicating a malformed json
     */
    private void validateJSONConfigurationtring(BootstrapServiceXmlBean.Bootstrap bootStrap) throws Exception {
        List<BootstrapServiceXmlBean.Bootstrap.Configuration.Property> properties = bootStrap.getConfiguration()
                .getProperty();
        for (BootstrapServiceXmlBean.Bootstrap.Configuration.Property property : properties) {
            String type = property.getType();
            JsonBean jsonObject = null;
            try {
                // A property with no type keeps its validation text as is and is not parsed.
                if (StringUtils.isEmpty(type)) {
                    // Do nothing, text will be handled directly.
                }
                else {
                    // The validation text must parse as a JsonBean; the type then sets the
                    // matching flag exactly as validationJsonPreprocessor does, except that
                    // PASSWORD does not force required here.
                    jsonObject = (JsonBean) JSONUtils.fromJSONString(property.getValidation(), JsonBean.class);
                    if (type.equals(JsonBean.Types.NUMBER.getType())) {
                        jsonObject.setNumber(true);
                    }
                    else if (type.equals(JsonBean.Types.INTEGER.getType())) {
                        jsonObject.setDigit(true);// digit is the name of attribute in json bean
                    }
                    else if (type.equals(JsonBean.Types.PASSWORD.getType())) {
                        jsonObject.setPassword(true);
                    }
                    else if (type.equals(JsonBean.Types.URL.getType())) {
                        jsonObject.setUrl(true);
                    }
                    else if (type.equals(JsonBean.Types.DATE.getType())) {
                        jsonObject.setDate(true);
                    }

                    if (jsonObject.getMaxlen() == null) {
                        jsonObject.setMaxlen("512");
                    }
                    // Serialising proves the bean can be written back; the result is discarded
                    // because this pass only validates.
                    JSONUtils.toJSONString(jsonObject);
                }

            }
            catch (Exception e) {
                logger.error("Invalid Json in Validation ", e);
                throw new Exception("Invalid Json in Validation: ", e);
            }
        }
        
    }

    /**
     * Returns null when the descriptor fits the bundle and an error text otherwise: no adapter
     * found, vendor version differing from the bundle version, or a non-CLOUD service that is not
     * marked singleton.
     */
    private String validateXmlAndBundleMapping(CloudConnectorFactory<?> adaptor, String xmlVendorVersion,
            String bundleVersion, String xmlType, String xmlCategory, Boolean isSingleton) {
        if (adaptor == null) {
            return "ERROR-Could not locate Bundle with service ref provided in XML";
        }
        // Exact string comparison, so a descriptor version "2.1" with bundle version "2.1.0" fails
        // here.
        if (!xmlVendorVersion.equals(bundleVersion)) {
            return "ERROR-vendor version from XML and bundle are different";
        }
        // Enum valueOf throws on an unknown name instead of returning null, so an unknown type
        // fails through the caller's exception handling.
        if (CloudConnectorFactory.ConnectorType.valueOf(xmlType) == null && !xmlType.equals("OSS")) {
            return "ERROR-INVALID value of type attribute in ID element";
        }
        // Only CLOUD services carry a category that must name a CloudAdapterCategory; like the
        // type check, an unknown name throws from valueOf and ends in the caller's catch.
        if (xmlType.equals(CloudConnectorFactory.ConnectorType.CLOUD.name())) {
            if (ConnectorConfigurationManager.CloudAdapterCategory.valueOf(xmlCategory) == null) {
                return "ERROR-INVALID Category for type" + xmlType;
            }
        }
        else {
            // Every non-CLOUD service, such as an OSS one, must be declared singleton.
            if (!isSingleton) {
                return "ERROR-INVALID isSingleton Value in XML,singleton should be set to true for service type"
                        + xmlType;
            }
        }
        return null;
    }
    
    /**
     * Polls the OSGi registry until the adapter appears or 150 attempts have passed; an interrupt
     * only cuts the current sleep short and polling goes on.
     */
    private CloudConnectorFactory<?> getAdaptorForvalidation(String adaptorRef) {
        Object obj = getAdapterFromOsgiBundleContext(CloudConnectorFactory.class.getName(), adaptorRef);
        // The loop condition stops as soon as a lookup succeeds, so an adapter that is already
        // active costs no sleep.
        for (int i = 0; i < TRY_COUNT && obj == null; i++) {
            try {
                logger.debug("waiting for service with reference  " + adaptorRef + " to be active in OSGI context");
                Thread.sleep(POLL_AFTER_X_MILLIS);
            }
            catch (InterruptedException ie) {
                // ignore for now.
            }
            obj = getAdapterFromOsgiBundleContext(CloudConnectorFactory.class.getName(), adaptorRef);
        }
        // Null after the last poll means the adapter never appeared; validateXmlAndBundleMapping
        // turns that into its first error.
        CloudConnectorFactory<?> adapter = (CloudConnectorFactory<?>) obj;
        return adapter;
    }
    
    /**
     * Same polling as getAdaptorForvalidation but limited to 10 attempts, about 20 seconds, for
     * loading instances at start-up or re-registration.
     */
    private Object getAdaptorAndWaitForServiceIfNeeded(String className, String adapterRef) {
        Object obj = getAdapterFromOsgiBundleContext(className, adapterRef);
        for (int i = 0; i < 10 && obj == null; i++) {
            try {
                logger.debug("waiting for service with reference  " + adapterRef + " to be active in OSGI context");
                Thread.sleep(POLL_AFTER_X_MILLIS);
            }
            catch (InterruptedException ie) {
                // ignore for now.
            }
            obj = getAdapterFromOsgiBundleContext(className, adapterRef);
        }
        return obj;
    }
    
    /**
     * Returns the parsed bean when it passes isValidServiceXml and null otherwise; parse errors
     * still propagate as exceptions.
     */
    private BootstrapServiceXmlBean getValidatedBootstrapServiceXmlBean(InputStream xmlInputStream,
            String bundleSymbolicName, String bundleVersion, ServiceResponse response)
            throws ConnectorManagementServiceException {
        BootstrapServiceXmlBean bootStrapServXmlBean = getBootstrapServiceXmlBeanObject(xmlInputStream);
        if (isValidServiceXml(bootStrapServXmlBean, bundleSymbolicName, bundleVersion, response)) {
            return bootStrapServXmlBean;
        }
        else {
            return null;
        }
    }
    
    /**
     * Parses and validates, then either saves a new Service graph or upgrades the installed one
     * when only the vendor version differs; an identical version reloads the instances and throws
     * "Service already registered", and any other failure is wrapped.
     */
    private void registerService(InputStream serviceDefinitionXmlInputStream,
            ServiceResponse registrationResponse, String bundleSymbolicName, String bundleVersion) throws Exception {
        registrationResponse.setStatus(ServiceResponse.Status.FAILURE);
        Service service = null;
        
        BootstrapServiceXmlBean bootstrapServiceXml = getValidatedBootstrapServiceXmlBean(
                serviceDefinitionXmlInputStream, bundleSymbolicName, bundleVersion, registrationResponse);
        
        // A null bean means validation failed; the response already holds the validator's message
        // when it set one.
        if (bootstrapServiceXml == null) {
            throw new ConnectorManagementServiceException("Invalid service xml- Error parsing servicexml ", new Exception(
                    " Could not get BootstrapServiceXmlBean object." + bundleSymbolicName));
        }
        
        BootstrapServiceXmlBean.Bootstrap bootstrap = bootstrapServiceXml.getBootstrap();
        // check if service already exists.
        String adapterRef = bootstrap.getConnector().getRef();
        // The adapter reference is the key for detecting an installed service; only the first
        // match is considered.
        List<Service> serviceList = getServiceByAdapterReference(adapterRef);
        boolean updateService = false;
        Service currentInstalledService = null;
        if (serviceList.size() > 0) {
            String currentVersion = bootstrap.getVendor().getVersion();
            currentInstalledService = serviceList.get(0);
            if (StringUtils.equals(currentVersion, currentInstalledService.getVendorVersion())) {
                registrationResponse.setMessage("Service already registered");
                /*
                 * to enable service config props if the bundle is started after the server startup.
                 */
                loadServiceInstanceObjects(currentInstalledService.getUuid());
                throw new ConnectorManagementServiceException("Service already registered", new Exception(
                        "Service already registered"));
            }
            else {
                // The update path below still builds a fresh Service from the descriptor, but
                // persists changes through the installed service instead.
                updateService = true;
            }
        }
        try {
            // Builds the bare entity from the id, vendor, connector and image elements; its vendor
            // version is later read back for the response.
            service = populateServiceType(bootstrap);
            service.setCreatedAt(new Date());
            service.setUpdatedAt(new Date());
            // Configuration metadata gets property orders 0, 1, 2 in descriptor order.
            Set<ServiceConfigurationMetadata> servConfMeta = populateServiceConfigurationMetaData(
                    bootstrap.getConfiguration(), service);
            
            // Resource metadata is optional; without it the service gets no resource types, UOMs,
            // usage types or filters from this block.
            if (bootstrapServiceXml.getResourceMetadata() != null) {
                List<ServiceResourceType> servResourceMetaData = populateResourceTypes(
                        bootstrapServiceXml.getResourceMetadata(), service);
                // UOMs are set on the service before usage types are built because
                // createServiceUsageType looks up each usage type's UOM among the service's UOMs
                // and adds missing ones to that list.
                List<ServiceUsageTypeUom> serviceUoms = populateUoms(bootstrapServiceXml.getResourceMetadata(), service);
                service.setServiceUsageTypeUoms(serviceUoms);
                // Usage types must exist before populateAccountConfigurations links generated
                // usages to them by name.
                List<ServiceUsageType> servUsageMetaType = populateUsageTypes(
                        bootstrapServiceXml.getResourceMetadata(), service);
                List<ServiceFilter> serviceFilters = populateFilters(bootstrapServiceXml.getResourceMetadata(), service);
                service.setServiceResourceTypes(servResourceMetaData);
                service.setServiceUsageTypes(servUsageMetaType);
                service.setServiceFilters(serviceFilters);
            }
            service.setServiceConfigurationMetadata(servConfMeta);
            
            // populate user life cycle management configuration
            populateAccountConfigurations(bootstrap, bootstrapServiceXml, service);
            
            // populate channel settings.
            populateChannelSettings(bootstrapServiceXml, service);
            
            // A new service is saved before postProcessServiceDefinition, which reloads it by id
            // to attach the editor configuration, and before roles, whose authorities reference
            // it.
            if (!updateService) {
                
                // saveServiceType only fails for a null service, which cannot happen here, so the
                // returned text is just logged.
                String responseDB = saveServiceType(service);
                logger.debug("Registered service " + service + " response=" + responseDB);
                // Runs only when the descriptor carries a non-empty account configuration editor.
                postProcessServiceDefinition(bootstrap, bootstrapServiceXml, service);
                
                // create cloud service roles
                BootstrapServiceXmlBean.Roles cloudServiceRoles = bootstrapServiceXml.getRoles();
                if (cloudServiceRoles != null) {
                    persistCloudServiceRoles(cloudServiceRoles, service);
                }
                
                // create new service version.
                createServiceVersion(service, bootstrapServiceXml, bootstrap.getVendor().getVersion(), null, null,
                        ServiceVersionInfo.ServiceVersionStatus.SUCCESS);
            }
            else {
                // Mirrors the upgrade branch of validateServiceXml, except that no merge follows
                // postUpdateProcess here.
                List<Long> removedConfigPropertyId = new ArrayList<Long>();
                List<String> changeLogList = new ArrayList<String>();
                // Read before updateService so postUpdateProcess can tell whether the service had
                // any account configuration metadata beforehand.
                int currentAccConfigSize = currentInstalledService.getAccountConfigServiceConfigMetadata().size();
                updateService(bootstrapServiceXml, currentInstalledService, changeLogList, removedConfigPropertyId);
                
                serviceDAO.merge(currentInstalledService);
                postUpdateProcess(currentInstalledService, removedConfigPropertyId, bootstrap, bootstrapServiceXml,
                        currentAccConfigSize);
            }
            // Success is only reported after every persistence step above has returned without
            // throwing.
            registrationResponse.setStatus(ServiceResponse.Status.SUCCESS);
            registrationResponse.setVersion(service.getVendorVersion());
        }
        catch (Exception e) {
            logger.error("Exception..", e);
            registrationResponse.setMessage(e.getMessage() != null ? e.getMessage()
                    : "Invalid service Error Saving  service");
            // The cause is kept so register can attach the original exception to the response.
            throw new ConnectorManagementServiceException("Invalid service Error Saving  service", e);
        }
        
    }
    
    /**
     * Resolves each instance UUID of the service through the cloud map, building and caching
     * missing connectors; instances whose connector cannot be built are left out, so the list can
     * be shorter than the UUID list.
     */
    @Override
    public List<BaseConnector> getAllServiceInstances(String serviceUUID) {
        List<String> instanceUUID = connectorConfigurationManagerService.getServiceInstanceUUID(serviceUUID);
        List<BaseConnector> csInstanceList = new ArrayList<BaseConnector>(instanceUUID.size());
        for (String sinstanceUUID : instanceUUID) {
            BaseConnector csInst = getCloudServiceInstance(sinstanceUUID);
            if (csInst != null) {
                csInstanceList.add(csInst);
            }
        }
        return csInstanceList;
    }
    
    @Override
    public List<BaseConnector> getAllServiceInstances(Service service) {
        return getAllServiceInstances(service.getUuid());
    }
    
    /**
     * Passes straight to the DAO; nothing from the connector maps is involved.
     */
    @Override
    public List<ServiceInstance> getAllServiceInstances(String category, String type) {
        return serviceInstanceDAO.getAllServiceInstances(category, type);
    }
    
    /**
     * Cache-first lookup that builds and caches a missing connector; it returns null for OSS
     * instances, since only CLOUD instances are built and mapped here.
     */
    @Override
    @Transactional
    public BaseConnector getServiceInstance(String serviceInstanceUUID) {
        return getCloudServiceInstance(serviceInstanceUUID);
    }

    /**
     * REQUIRES_NEW suspends any caller transaction so the database read for a missing connector
     * runs and commits in its own transaction.
     */
    @Override
    @Transactional(propagation=Propagation.REQUIRES_NEW)
    public BaseConnector getServiceInstanceForEnabledServices(String serviceInstanceUUID) {
        return getCloudServiceInstance(serviceInstanceUUID);
    }
    
    @Override
    @Transactional
    public void saveServiceInstance(ServiceInstance serviceInstance) {
        serviceInstanceDAO.save(serviceInstance);
    }
    
    /**
     * Returns the persisted instance, not a connector.
     */
    @Override
    @Transactional
    public ServiceInstance getInstance(String instanceUUID) {
        ServiceInstance serviceInstance = serviceInstanceDAO.getServiceInstance(instanceUUID);
        return serviceInstance;
    }
    
    /**
     * May enable the category's OSS connector from the database on first use.
     */
    @Override
    public BaseConnector getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType serviceCategory) {
        return getOSSServiceConnector(serviceCategory);
    }
    
    /**
     * Returns "SUCCESS" after a save and the invalid-data text for a null service, for example
     * "Invalid Data-serviceType=null".
     */
    @Override
    public String saveServiceType(Service cpservice) {
        if (cpservice == null) {
            return ERROR_INVALID_DATA_TO_DAO + "serviceType=" + cpservice;
        }
        serviceDAO.save(cpservice);
        return "SUCCESS";
    }
    
    /**
     * Copies the id element (type, category, name, singleton), vendor, adapter reference, images
     * and locales into a new unsaved Service.
     */
    private Service populateServiceType(BootstrapServiceXmlBean.Bootstrap bootstrap) {
        BootstrapServiceXmlBean.Bootstrap.Id xmlIdElement = bootstrap.getId();
        Service service = new Service();
        service.setType(xmlIdElement.getType());
        service.setCategory(xmlIdElement.getCategory());
        service.setServiceName(xmlIdElement.getValue());
        service.setVendor(bootstrap.getVendor().getValue());
        service.setAdapterRef(bootstrap.getConnector().getRef());
        // A LinkedHashSet keeps the descriptor's image order; each image is linked back to the
        // service.
        List<BootstrapServiceXmlBean.Bootstrap.Image> images = bootstrap.getImage();
        Set<ServiceImage> _images = new LinkedHashSet<ServiceImage>();
        for (BootstrapServiceXmlBean.Bootstrap.Image image : images) {
            ServiceImage _image = new ServiceImage();
            _image.setImagepath(image.getValue());
            _image.setImagetype(image.getType());
            _image.setService(service);
            _images.add(_image);
        }
        service.setImages(_images);
        service.setVendorVersion(bootstrap.getVendor().getVersion());
        // Anything but a case-insensitive "true" makes the service non-singleton.
        service.setSingleton(Boolean.valueOf(bootstrap.getId().getSingleton()));
        service.setLocales(bootstrap.getLocales());
        return service;
    }
    
    /**
     * One ServiceUsageType per descriptor entry; each can add a UOM to the service's list as a
     * side effect.
     */
    private List<ServiceUsageType> populateUsageTypes(BootstrapServiceXmlBean.ResourceMetadata resourceMetadata,
            Service service) {
        ServiceUsageType serviceUsageType = null;
        List<ServiceUsageType> serviceUsageTypes = new ArrayList<ServiceUsageType>();
        for (BootstrapServiceXmlBean.ResourceMetadata.UsageType usageType : resourceMetadata.getUsageType()) {
            serviceUsageType = createServiceUsageType(usageType, service);
            serviceUsageTypes.add(serviceUsageType);
        }
        return serviceUsageTypes;
    }
    
    /**
     * An absent UOM list yields an empty list rather than null.
     */
    private List<ServiceUsageTypeUom> populateUoms(BootstrapServiceXmlBean.ResourceMetadata resourceMetadata,
            Service service) {
        List<ServiceUsageTypeUom> serviceUoms = new ArrayList<ServiceUsageTypeUom>();
        if (resourceMetadata.getUom() != null) {
            ServiceUsageTypeUom currentUom = null;
            for (BootstrapServiceXmlBean.ResourceMetadata.Uom uom : resourceMetadata.getUom()) {
                currentUom = createUom(uom, service);
                serviceUoms.add(currentUom);
            }
        }
        return serviceUoms;
    }
    
    /**
     * Each filter name becomes a discriminator on the service.
     */
    private List<ServiceFilter> populateFilters(BootstrapServiceXmlBean.ResourceMetadata resourceMetadata,
            Service service) {
        List<ServiceFilter> serviceFilters = new ArrayList<ServiceFilter>();
        ServiceFilter serviceFilter = null;
        for (BootstrapServiceXmlBean.ResourceMetadata.Filter filter : resourceMetadata.getFilter()) {
            serviceFilter = createServiceFilter(filter, service);
            serviceFilters.add(serviceFilter);
        }
        return serviceFilters;
    }
    
    /**
     * Absent or empty resource types give an empty list, so later loops over the service's
     * resource types find nothing.
     */
    private List<ServiceResourceType> populateResourceTypes(BootstrapServiceXmlBean.ResourceMetadata resourceMetadata,
            Service service) throws Exception {
        
        List<ServiceResourceType> serviceResourceTypes = new ArrayList<ServiceResourceType>();
        List<BootstrapServiceXmlBean.ResourceMetadata.ResourceType> resourceTypes = resourceMetadata.getResourceType();
        if (resourceTypes != null && !resourceTypes.isEmpty()) {
            ServiceResourceType serviceResourceType;
            for (BootstrapServiceXmlBean.ResourceMetadata.ResourceType resourceType : resourceTypes) {
                serviceResourceType = createServiceResourceType(resourceType, service);
                serviceResourceTypes.add(serviceResourceType);
            }
        }
        return serviceResourceTypes;
    }
    
    /**
     * Builds one metadata entry per configuration property; the set is a HashSet, so descriptor
     * order survives only in the propertyOrder field.
     */
    private Set<ServiceConfigurationMetadata> populateServiceConfigurationMetaData(
            BootstrapServiceXmlBean.Bootstrap.Configuration xmlConfig, Service service) throws Exception {
        int propertyOrder = 0;
        List<BootstrapServiceXmlBean.Bootstrap.Configuration.Property> properties = xmlConfig.getProperty();
        Set<ServiceConfigurationMetadata> metadataList = new HashSet<ServiceConfigurationMetadata>(properties.size());
        for (BootstrapServiceXmlBean.Bootstrap.Configuration.Property property : properties) {
            ServiceConfigurationMetadata metadata = new ServiceConfigurationMetadata();
            createServiceConfigurationMetaData(metadata, property);
            
            metadata.setService(service);
            // Orders run 0, 1, 2 in descriptor order; updates continue numbering from the set
            // size.
            metadata.setPropertyOrder(propertyOrder++);
            metadataList.add(metadata);
            
        }
        return metadataList;
    }
    
    /**
     * Normalises a validation JSON for a typed property: parses it into JsonBean, sets the flag
     * for the declared type, forces required for PASSWORD, defaults maxlen to "512" and serialises
     * it again; an untyped property's text is returned untouched, null included.
     */
    private String validationJsonPreprocessor(String type, String validationJson) throws Exception {
        String finalJson = "";
        if (StringUtils.isEmpty(type)) {
            return validationJson;
        }
        else {
            JsonBean jsonObject = null;
            try {
                // Updates compare stored validation strings with this output, so any change to the
                // defaults applied here makes every existing typed property look changed at the
                // next upgrade.
                jsonObject = (JsonBean) JSONUtils.fromJSONString(validationJson, JsonBean.class);
                if (type.equals(JsonBean.Types.NUMBER.getType())) {
                    jsonObject.setNumber(true);
                }
                else if (type.equals(JsonBean.Types.PASSWORD.getType())) {
                    // Unlike the other types, PASSWORD also forces required, so a password
                    // declared with required false is stored as required.
                    jsonObject.setPassword(true);
                    jsonObject.setRequired(true);
                }
                else if (type.equals(JsonBean.Types.INTEGER.getType())) {
                    jsonObject.setDigit(true);// digit is the name of attribute in json bean
                }
                else if (type.equals(JsonBean.Types.URL.getType())) {
                    jsonObject.setUrl(true);
                }
                else if (type.equals(JsonBean.Types.DATE.getType())) {
                    jsonObject.setDate(true);
                }
                
                // A descriptor that sets maxlen keeps its own value; for example maxlen "64" stays
                // "64", while a missing one becomes "512".
                if (jsonObject.getMaxlen() == null) {
                    jsonObject.setMaxlen("512");
                }
                
                // Failures are rethrown wrapped, which aborts the registration or upgrade that
                // asked for this validation.
                finalJson = JSONUtils.toJSONString(jsonObject);
            }
            catch (Exception e) {
                logger.error("Invalid Json in Validation ", e);
                throw new Exception(e);
            }
        }
        logger.trace("Returning finalJson String :" + finalJson);
        return finalJson;
    }
    
    /**
     * Thin DAO wrapper used to detect an installed service by its adapter reference.
     */
    private List<Service> getServiceByAdapterReference(String serviceReference) {
        List<Service> serviceList = serviceDAO.getServiceByAdapterReference(serviceReference);
        return serviceList;
    }
    
    /**
     * Creates an authority per descriptor role and grants it to admin profiles; the portal system
     * user is placed in the security context for the profile updates and the authentication is
     * cleared afterwards.
     */
    private void persistCloudServiceRoles(BootstrapServiceXmlBean.Roles cloudServiceRoles, Service service) {
        setPortalAsCurrentUser();
        // Both profile lists are loaded once and reused for every role.
        Collection<Profile> opsAdminProfile = profileService.listAllProfiles(SecurityContextScope.Scope.GLOBAL_ADMIN);
        Collection<Profile> nonOpsAdminProfile = profileService.listAllProfiles(SecurityContextScope.Scope.TENANT_ADMIN);
        
        
        // Roles are created in descriptor order; each scope decides which of the two profile lists
        // receives the new authority.
        for (BootstrapServiceXmlBean.Roles.Role cloudServiceRole : cloudServiceRoles.getRole()) {
            createCloudServiceRole(cloudServiceRole, opsAdminProfile, nonOpsAdminProfile, service);
        }
        // Clears the thread's authentication completely rather than restoring any earlier one.
        unsetPortalAsCurrentUser();
    }

    @PostConstruct
    public void postInitialize() throws JAXBException {
        
        // One JAXB context for BootstrapServiceXmlBean serves every unmarshaller and marshaller
        // this class creates.
        jc = JAXBContext.newInstance(BootstrapServiceXmlBean.class);
        
    }
    
    /**
     * Builds and caches connectors for the stored instances of one service: disabled OSS services
     * are skipped, the adapter is awaited for up to about 20 seconds, instances already cached are
     * left alone, and each new connector goes into the cloud or OSS map; the whole loop runs
     * inside one try, so an exception stops the instances after it.
     */
    private void loadServiceInstanceObjects(String serviceUuid) {
        List<ServiceInstance> serviceInstances = null;
        try{
            serviceInstances =  connectorConfigurationManagerService.getServiceInstances(serviceUuid);
            logger.debug("loading instance... for service..." +serviceUuid);
            if (serviceInstances != null && serviceInstances.size() > 0) {
                for (ServiceInstance serviceinstance : serviceInstances) {
                    Service service = serviceinstance.getService();
                    logger.debug(service.getServiceName() +"loading instance... for service..." +serviceinstance.getName());
                    // Uses the literal "OSS" type and the service's enabled flag; a disabled OSS
                    // service gets no connector until enableDisableOSS enables it.
                    if(service.getType().equals("OSS") && !service.getEnabled()) {
                        continue;
                    }
                    
                    String reference = service.getAdapterRef();
                    Set<ServiceInstanceConfig> instanceConfig = serviceinstance.getServiceInstanceConfig();
                    
                    // Each instance looks up its own adapter, so instances of one service repeat
                    // the lookup and the wait.
                    CloudConnectorFactory<?> connectorFactory = (CloudConnectorFactory<?>)getAdaptorAndWaitForServiceIfNeeded(CloudConnectorFactory.class.getName(), reference);
                    if(connectorFactory != null){
                        // The branch follows the factory's reported connector type, not the type
                        // stored on the service.
                        if(connectorFactory.getConnectorType().equals(CloudConnectorFactory.ConnectorType.CLOUD)){
                            /*if we have the instance do not re-create it*/
                            if(cloudTypeServiceInstanceMap.get(serviceinstance.getUuid()) != null){
                                logger.debug(".. Cloud Type loadServiceInstanceObjects..."+serviceinstance.getUuid()+"...Exists");
                                continue;
                            }
                        }
                        else{
                            /*if we have the connector do not re-enable it*/
                            if(ossTypeServiceInstanceMap.get(service.getCategory()) != null){
                                logger.debug(".. OSS Type loadServiceInstanceObjects..."+serviceinstance.getUuid()+"...Exists");
                                continue;
                            } 
                        }     
                        
                        // Account-type configurations are left out of the configuration passed to
                        // initialize.
                        ServiceInstanceConfiguration sic = wrapServiceInstanceConfig(instanceConfig, service, serviceinstance.getUuid(), serviceinstance.getId());
                        Connector connector = (Connector) connectorFactory.initialize(sic);
                        if(connector != null){
                            String response = null;
                            // A cloud connector is added by instance UUID; an OSS connector claims
                            // its category only when no connector holds it yet.
                            if(connectorFactory.getConnectorType().equals(CloudConnectorFactory.ConnectorType.CLOUD)){
                                response = addUpdateCloudTypeServiceInstance(serviceinstance.getUuid(),connector,true);
                            }
                            else{
                                response = enableOssConnector(service.getCategory(), connector);
                            }
                            if (response != null && response.equals("SUCCESS")) {
                                logger.debug("Successfully added instance of service=" + service.getServiceName()
                                        + " version=" + service.getVendorVersion());
                            }
                        }
                        else{
                            logger.debug(" Instance Could not be added, service=" + service.getServiceName()
                                    + " version=" + service.getVendorVersion()
                                    + "  ADAPTOR  returned  null on initialize");
                        }
                        
                    }
                    else{
                        logger.debug(" Instance Could not be added, service=" + service.getServiceName()
                                + " version=" + service.getVendorVersion()
                                + "  ADAPTOR  is null");
                    }
                }
            }
        }catch(Exception e){
            // Logged only; the caller receives no signal that loading stopped.
            logger.error(e);
        }
    }
    
    /**
     * Finds an OSGi service of the given class registered under a Spring bean name; for example
     * reference "billingAdapter" builds the filter
     * "(org.springframework.osgi.bean.name=billingAdapter)", and null is returned when nothing
     * matches.
     */
    private Object getAdapterFromOsgiBundleContext(String className, String reference) {
        ServiceReference<?> servRef = (ServiceReference<?>) BootstrapActivator.findAdapterBundleForService(className,
                "(org.springframework.osgi.bean.name=" + reference + ")");
        if (servRef != null) {
            return BootstrapActivator.getServiceObject(servRef);
        }
        return null;
    }
    
    /**
     * Converts stored instance configuration into the name-keyed property map handed to a
     * connector factory, carrying the encryption flag, type and validation from each metadata
     * entry alongside the stored value.
     */
    private ServiceInstanceConfiguration wrapServiceInstanceConfig(Set<ServiceInstanceConfig> instanceConfig, Service service, String instanceUUID, Long instanceID){
        ServiceInstanceConfiguration config =new ServiceInstanceConfiguration();
        config.setServiceUUID(service.getUuid());
        config.setInstanceID(instanceID);
        config.setInstanceUUID(instanceUUID);
        Map<String,ServiceInstanceProperty> instanceProperty = new HashMap<String, ServiceInstanceProperty>(instanceConfig.size());
        Iterator<ServiceInstanceConfig> iterator = instanceConfig.iterator();
        while (iterator.hasNext()) {
            ServiceInstanceConfig tempConfig = iterator.next();
            // Values held per account type are excluded, so only service-level and channel-level
            // values reach the connector.
            if (tempConfig.getServiceInstanceConfigurer() instanceof AccountType) {
                continue;
            }
            BaseServiceConfigurationMetadata serviceConfigMetadata = tempConfig.getServiceConfigMetadata();
            ServiceInstanceProperty propWrapp = new ServiceInstanceProperty();
            propWrapp.setIsEncrypted(serviceConfigMetadata.getIsEncrypted());
            propWrapp.setType(serviceConfigMetadata.getType());
            propWrapp.setValidation(serviceConfigMetadata.getValidation());
            propWrapp.setValue(tempConfig.getValue());
            // Keys are configuration names; when two entries share a name, the one met later in
            // the set's iteration order wins.
            instanceProperty.put(tempConfig.getName(), propWrapp);
        }
        config.setInstanceProperties(instanceProperty);
        return config;
    }

    
    /**
     * Add puts the connector only when the UUID is absent and update replaces it only when
     * present, returning "SUCCESS" or "FAILURE"; a null UUID or connector gives null, which
     * callers treat as failure.
     */
    private synchronized String addUpdateCloudTypeServiceInstance(String serviceInstanceUUID, BaseConnector service, boolean add) {
        if (serviceInstanceUUID != null && service != null) {
            if (add) {
                // For example a second add for the same UUID returns "FAILURE" and keeps the first
                // connector in place.
                if (cloudTypeServiceInstanceMap.get(serviceInstanceUUID) != null) {
                    return "FAILURE";
                }
                else {
                    cloudTypeServiceInstanceMap.put(serviceInstanceUUID, service);
                }
            }
            else {
                if (cloudTypeServiceInstanceMap.get(serviceInstanceUUID) == null) {
                    return "FAILURE";
                }
                else {
                    cloudTypeServiceInstanceMap.put(serviceInstanceUUID, service);
                }
            }
            return "SUCCESS";
        }
        return null;
        
    }
    
    /**
     * Claims the category for this connector only when no connector is held for it; a second
     * enable for the same category returns "FAILURE", and null inputs return null.
     */
    private synchronized String enableOssConnector(String ossServiceCategory, BaseConnector baseConnector) {
        if (ossServiceCategory != null && baseConnector != null) {
            if (ossTypeServiceInstanceMap.get(ossServiceCategory) == null) {
                logger.debug("INFO: Enabling the service: " + ossServiceCategory);
                ossTypeServiceInstanceMap.put(ossServiceCategory, baseConnector);
                return "SUCCESS";
            }
            else {
                return "FAILURE";
            }
        }
        return null;
        
    }
    
    /**
     * Removes the category's connector; "FAILURE" means nothing was enabled for it and null means
     * no category was given.
     */
    private synchronized String disableOssConnector(String ossServiceCategory) {
        if (ossServiceCategory == null) {
            return null;
        }
        if (ossTypeServiceInstanceMap.get(ossServiceCategory) != null) {
            logger.debug("INFO: Disabling the service: " + ossServiceCategory);
            ossTypeServiceInstanceMap.remove(ossServiceCategory);
            return "SUCCESS";
        }
        else {
            return "FAILURE";
        }
    }
    
    /**
     * Cache-first lookup of a cloud connector: on a miss the instance is read from the database
     * and, when its service type is "CLOUD", a connector is built, added under the UUID and read
     * back from the map; empty UUIDs and every failed step give null.
     */
    private BaseConnector getCloudServiceInstance(String instanceUUID) {
        if (!StringUtils.isEmpty(instanceUUID)) {
            BaseConnector service = cloudTypeServiceInstanceMap.get(instanceUUID);
            if (service != null) {
                return service;
            }
            else {
                logger.debug("Not able to locate service instance in map fetching from db instanceUUID=" + instanceUUID);
                // Reached on first use after start-up or when loadServiceInstanceObjects did not
                // cover this instance.
                ServiceInstance serviceInstance = serviceInstanceDAO.getServiceInstance(instanceUUID);
                if (serviceInstance != null && serviceInstance.getService().getType().equals("CLOUD")) {
                	logger.debug("Got instance  from db instanceUUID=" + instanceUUID + "   Getting adaptor implementation");
                    
                    BaseConnector cService = null;
                    // A CloudServiceException from the factory propagates to the caller; other
                    // factory errors surface as a null connector.
                    cService = getConnectorImplementation(serviceInstance);
                    logger.debug("Got instance  from db instanceUUID=" + instanceUUID
                            + "   Got BaseCloudService implementation " + cService);
                    if (cService != null) {
                        // An add that finds the UUID already mapped returns "FAILURE", which skips
                        // the return below and yields null.
                        String resp = addUpdateCloudTypeServiceInstance(instanceUUID, cService, true);
                        if (resp != null && resp.equals("SUCCESS")) {
                            logger.debug(" BaseCloudService implementation " + cService + "  to map for instance id="
                                    + instanceUUID);
                            return cloudTypeServiceInstanceMap.get(instanceUUID);
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Looks up the OSS connector by the enum's string form and, on a miss, tries to enable it from
     * the database before reading the map again.
     */
    private BaseConnector getOSSServiceConnector(CloudConnectorFactory.ConnectorType category) {
        if (category == null) {
            return null;
        }
        BaseConnector serviceInstance = ossTypeServiceInstanceMap.get(category.toString());
        if(serviceInstance == null){
            // May still leave the map empty for this category, in which case null is returned.
            enableOssBasedOnDB(category.toString());
        }
        return ossTypeServiceInstanceMap.get(category.toString());
    }
    
    /**
     * Enables the OSS connector for a category from its first stored instance, but only when that
     * instance's service is enabled; connector build errors are swallowed, and a null connector
     * leaves the map unchanged.
     */
    private void enableOssBasedOnDB(String category){
        List<ServiceInstance> si = serviceInstanceDAO.getAllServiceInstances(category, null);
        if (!CollectionUtils.isEmpty(si)) {
            ServiceInstance serviceInstance = si.get(0);
            if(serviceInstance.getService().getEnabled()){
                BaseConnector ossConnector = null;
                try {
                    ossConnector = getConnectorImplementation(si.get(0));
                } catch (Exception e) {
                }
                enableOssConnector(category, ossConnector);
            }
        }
    
    }
    
    /**
     * Acts only when the requested state differs from the service's enabled flag, then stores the
     * requested state as the flag, which enableOssBasedOnDB reads after a restart.
     */
    @Override
    @Transactional
    public void enableDisableOSS(String category, boolean actionEnable) {
        List<ServiceInstance> si = serviceInstanceDAO.getAllServiceInstances(category, null);
        if (!CollectionUtils.isEmpty(si)) {
            ServiceInstance serviceInstance = si.get(0);
            // Disabling an enabled service removes its connector; a request matching the current
            // state leaves the map untouched.
            if(serviceInstance.getService().getEnabled()){
                if(!actionEnable){
                    disableOssConnector(category);
                }
            }
            else{
                // Enabling builds the connector from the first instance; if building fails the map
                // stays empty while the flag below still becomes true.
                if(actionEnable){
                    BaseConnector ossConnector = null;
                    try {
                        ossConnector = getConnectorImplementation(si.get(0));
                    } catch (Exception e) {
                    }
                    enableOssConnector(category, ossConnector);
                }
            }
            // The flag is written and merged in every case where an instance exists.
            serviceInstance.getService().setEnabled(actionEnable);
            serviceDAO.merge(serviceInstance.getService());
        }
    }
    
    
    /**
     * Replaces the connector of a category that already has one and returns "SUCCESS"; a category
     * with nothing mapped returns "FAILURE" without adding, and null inputs return null.
     */
    private String reloadOSSMap(String ossServiceCategory, BaseConnector service) {
        if (ossServiceCategory != null && service != null) {
            if (ossTypeServiceInstanceMap.get(ossServiceCategory) != null) {
                ossTypeServiceInstanceMap.put(ossServiceCategory, service);
                return "SUCCESS";
            }
            else {
                return "FAILURE";
            }
        }
        return null;
    }
    
    /**
     * Builds a connector for a stored or new instance without waiting for the adapter: it returns
     * null when the instance or adapter is missing, rethrows CloudServiceException, and logs any
     * other failure and returns null.
     */
    private BaseConnector getConnectorImplementation(ServiceInstance serviceInstance){
        
        try {
            if(serviceInstance == null){
                return null;
            }
            Service service = serviceInstance.getService();
            String reference = service.getAdapterRef();
            Set<ServiceInstanceConfig> instanceConfig = serviceInstance.getServiceInstanceConfig();
            // Single registry lookup; start-up paths that must wait use
            // getAdaptorAndWaitForServiceIfNeeded instead.
            Object obj = getAdapterFromOsgiBundleContext(CloudConnectorFactory.class.getName(), reference);
            CloudConnectorFactory<?> adapter = (CloudConnectorFactory<?>) obj;
            if(adapter == null){
                return null;
            }
            // The instance's id and UUID travel with the configuration, so a new instance passes
            // whatever values it holds before it is saved.
            ServiceInstanceConfiguration sic = wrapServiceInstanceConfig(instanceConfig, service, serviceInstance.getUuid(), serviceInstance.getId()); 
            BaseConnector csservice = adapter.initialize(sic);
            return csservice;
        
    }catch(CloudServiceException cse){
        logger.error("Exception in fetching the service Ref..", cse);
        // The method declares no checked exceptions, so this exception type is unchecked and
        // reaches addUpdateInstance or getCloudServiceInstance as is.
        throw cse;
    }catch(Exception e){
        logger.error("Exception in fetching the service Ref..", e);
    }
        return null;
    }
    
    /**
     * Lists persisted instances whose service type is "CLOUD", whether or not a connector is
     * cached.
     */
    @Override
    public List<ServiceInstance> getCloudTypeServiceInstances() {
        return serviceInstanceDAO.getServiceInstanceByType("CLOUD");
    }
    
    @Override
    public List<ServiceInstance> getOSSTypeServiceInstances() {
        return serviceInstanceDAO.getServiceInstanceByType("OSS");
    }
    
    @Override
    public List<ServiceInstance> getServiceInstanceByCategory(String category) {
        return serviceInstanceDAO.getAllServiceInstances(category, null);
    }
    
    /**
     * Installs the portal system user with its authorities and null credentials as the thread's
     * authentication, so the profile service calls that follow run as that user.
     */
    private void setPortalAsCurrentUser() {
        User portal = userService.getSystemUser(UserService.Handle.PORTAL);
        Authentication auth = new UsernamePasswordAuthenticationToken(portal, null, portal.getAuthorities());
        SecurityContextHolder.getContext().setAuthentication(auth);
    }
    
    /**
     * Leaves the thread with no authentication at all.
     */
    private void unsetPortalAsCurrentUser() {
        SecurityContextHolder.getContext().setAuthentication(null);
    }
    
    /**
     * Adds account configuration and account control metadata when the descriptor has them, then
     * links every generated usage of every resource type to the usage types with the same name.
     */
    private void populateAccountConfigurations(BootstrapServiceXmlBean.Bootstrap bootstrap,
            BootstrapServiceXmlBean bootstrapServiceXml, Service service) throws Exception {
        BootstrapServiceXmlBean.Bootstrap.AccountConfiguration accountConfiguration = bootstrap.getAccountConfiguration();
        // The editor-only metadata entry is added inside
        // populateAccountServiceConfigurationMetaData.
        if (accountConfiguration != null) {
            Set<AccountConfigurationServiceConfigMetadata> accountConfigurationServiceConfigMetadata = populateAccountServiceConfigurationMetaData(
                    accountConfiguration, service);
            if (accountConfigurationServiceConfigMetadata != null) {
                service.setAccountConfigServiceConfigMetadata(accountConfigurationServiceConfigMetadata);
            }
        }
        
        // Account controls live at the descriptor's top level, not under the bootstrap element.
        BootstrapServiceXmlBean.AccountControls accountControls = bootstrapServiceXml.getAccountControls();
        if (accountControls != null) {
            Set<AccountControlServiceConfigMetadata> accountConfigurationServiceConfigMetadata = populateAccountControlServiceConfigurationMetaData(
                    accountControls, service);
            if (accountConfigurationServiceConfigMetadata != null) {
                service.setAccountControlServiceConfigMetadata(accountConfigurationServiceConfigMetadata);
            }
        }
        // For example a resource type generating "cpuHours" is attached to the usage type named
        // "cpuHours"; names with no matching usage type are left unlinked.
        for (ServiceResourceType resourceType : service.getServiceResourceTypes()) {
            for (ServiceResourceTypeGeneratedUsage usage : resourceType.getServiceResourceGenerate()) {
                for (ServiceUsageType uType : service.getServiceUsageTypes()) {
                    if (uType.getUsageTypeName().equals(usage.getUsageTypeName())) {
                        uType.addServiceResourceTypeGeneratedUsage(usage);
                    }
                }
            }
        }
        
    }
    
    /**
     * Builds account configuration metadata in descriptor order and appends a synthetic "EDITOR"
     * entry when an editor is given; a missing property list returns null and the caller keeps the
     * service unchanged.
     */
    private Set<AccountConfigurationServiceConfigMetadata> populateAccountServiceConfigurationMetaData(
            BootstrapServiceXmlBean.Bootstrap.AccountConfiguration accountConfiguration, Service service)
            throws Exception {
        int propertyOrder = 0;
        List<BootstrapServiceXmlBean.Bootstrap.AccountConfiguration.Property> properties = accountConfiguration
                .getProperty();
        Set<AccountConfigurationServiceConfigMetadata> metadataList = null;
        // When the list is null the editor text is ignored here as well.
        if (properties != null) {
            metadataList = new HashSet<AccountConfigurationServiceConfigMetadata>(properties.size());
            for (BootstrapServiceXmlBean.Bootstrap.AccountConfiguration.Property property : properties) {
                AccountConfigurationServiceConfigMetadata metadata = createAccountConfigMetaData(property, service);
                metadata.setPropertyOrder(propertyOrder++);
                metadataList.add(metadata);
            }
            
            // for editor only
            if (StringUtils.isNotBlank(accountConfiguration.getEditor())) {
                // With three listed properties, their orders are 0, 1 and 2 and the editor entry
                // takes 3; the editor entry has no validation and is never encrypted.
                AccountConfigurationServiceConfigMetadata metadata = new AccountConfigurationServiceConfigMetadata();
                metadata.setName("EDITOR");
                metadata.setService(service);
                metadata.setType("EDITOR");
                metadata.setValidation(null);
                metadata.setIsEncrypted(Boolean.FALSE);
                metadata.setPropertyOrder(propertyOrder++);
                metadataList.add(metadata);
            }
        }
        return metadataList;
    }
    
    /**
     * Builds one account control metadata entry per property in descriptor order; account controls
     * are never encrypted and a null list returns null.
     */
    private Set<AccountControlServiceConfigMetadata> populateAccountControlServiceConfigurationMetaData(
            BootstrapServiceXmlBean.AccountControls accountControls, Service service) throws Exception {
        int propertyOrder = 0;
        List<BootstrapServiceXmlBean.AccountControls.Property> properties = accountControls.getProperty();
        Set<AccountControlServiceConfigMetadata> metadataList = null;
        if (properties != null) {
            metadataList = new HashSet<AccountControlServiceConfigMetadata>(properties.size());
            for (BootstrapServiceXmlBean.AccountControls.Property property : properties) {
                AccountControlServiceConfigMetadata metadata = new AccountControlServiceConfigMetadata();
                metadata.setName(property.getId());
                metadata.setService(service);
                metadata.setType(property.getType());
                // Typed controls get the same normalised validation as configuration properties.
                metadata.setValidation(validationJsonPreprocessor(property.getType(), property.getValidation()));
                metadata.setPropertyOrder(propertyOrder++);
                metadata.setIsEncrypted(Boolean.FALSE);
                // Uniqueness is checked per account type by validateUniquePropValue.
                metadata.setUnique(Boolean.valueOf(property.getUnique()));
                metadataList.add(metadata);
            }
        }
        return metadataList;
    }
    
    /**
     * Stores the descriptor's editor text as a ServiceConfiguration named "EDITOR", tied to the
     * service's "EDITOR" metadata; it needs the service to be persisted, since it reloads it by
     * id.
     */
    private void postProcessServiceDefinition(BootstrapServiceXmlBean.Bootstrap bootstrap,
            BootstrapServiceXmlBean bootstrapServiceXml, Service service) {
        BootstrapServiceXmlBean.Bootstrap.AccountConfiguration accountConfiguration = bootstrap.getAccountConfiguration();
        if (accountConfiguration != null && StringUtils.isNotEmpty(accountConfiguration.getEditor())) {
            // The reloaded service's metadata carries database ids, which the configuration
            // references.
            Service targetService = serviceDAO.find(service.getId());
            
            AccountConfigurationServiceConfigMetadata targetAccountConfigurationServiceConfigMetadata = null;
            // The first metadata entry named "EDITOR" is used; with none, no configuration is
            // written.
            for (AccountConfigurationServiceConfigMetadata accountConfigurationServiceConfigMetadata : targetService
                    .getAccountConfigServiceConfigMetadata()) {
                if ("EDITOR".equals(accountConfigurationServiceConfigMetadata.getName())) {
                    targetAccountConfigurationServiceConfigMetadata = accountConfigurationServiceConfigMetadata;
                    break;
                }
            }
            if (targetAccountConfigurationServiceConfigMetadata != null) {
                ServiceConfiguration serviceConfiguration = new ServiceConfiguration();
                serviceConfiguration.setUpdatedAt(new Date());
                serviceConfiguration.setName("EDITOR");
                serviceConfiguration.setValue(accountConfiguration.getEditor());
                serviceConfiguration.setService(targetService);
                serviceConfiguration.setServiceConfigMetadata(targetAccountConfigurationServiceConfigMetadata);
                // The service itself is the configurer, which is how
                // configurerService.findByConfigurer finds this record during upgrades.
                serviceConfiguration.setServiceConfigurer(targetService);
                serviceConfigurationDAO.save(serviceConfiguration);
            }
        }
    }
    
    /**
     * Loads connectors for every service's stored instances, using the same skip and wait rules as
     * re-registration.
     */
    @Override
    public void loadConnectorsToSystem() {
        List<Service> serviceList = connectorConfigurationManagerService.getAllServices();
        if (CollectionUtils.isNotEmpty(serviceList)) {
            for (Service service : serviceList) {
                logger.debug("..loadConnectorsToSystem.." + service.getServiceName());
                loadServiceInstanceObjects(service.getUuid());
            }
        }
    }
    
    @Override
    @Transactional(rollbackFor = { DuplicateValueForUniqueServiceConfigException.class })
    public boolean addUpdateAccountControlsForInstance(AccountType accountType, ServiceInstance serviceInstance,
            boolean add, Map<String, String> map) throws DuplicateValueForUniqueServiceConfigException {
        // Throws before anything is persisted when another instance already holds the same value
        // for one of this account type's unique properties; rollbackFor then undoes the
        // transaction.
        validateUniquePropValue(serviceInstance, accountType);// validate unique prop value for a service instance
        // The instance is persisted only after the uniqueness check passes, and true is returned
        // in that case.
        connectorConfigurationManagerService.updateServiceInstance(serviceInstance);
        return true;
    }
    
    /*
     * Validates the same unique property doesn't have duplicate values in service instance
     */
    private void validateUniquePropValue(ServiceInstance serviceInstance,
            ServiceInstanceConfigurer serviceInstanceConfigurer) throws NoSuchMessageException,
            DuplicateValueForUniqueServiceConfigException {
        // For each unique configuration set by the given configurer, compares its value with the
        // same-named value set by that configurer in every other instance of the service, matching
        // instances by UUID, and throws on the first clash.
        Service service = serviceInstance.getService();
        // A copy of the service's instance collection is iterated, so persistence changes during
        // the checks do not disturb the loop.
        List<ServiceInstance> instancesOfSameService = new ArrayList<ServiceInstance>(service.getServiceInstances());
        Set<ServiceInstanceConfig> serviceInstanceConfigs = serviceInstance.getServiceInstanceConfig();
        for (ServiceInstanceConfig instanceConfig : serviceInstanceConfigs) {
            // Only properties flagged unique and owned by this configurer take part; for example
            // an account type's values are never compared with service-level values.
            if (instanceConfig.getServiceConfigMetadata().getUnique()
                    && instanceConfig.getServiceInstanceConfigurer().equals(serviceInstanceConfigurer)) {
                for (ServiceInstance si : instancesOfSameService) {
                    if (!si.getUuid().equals(serviceInstance.getUuid())) {
                        ServiceInstanceConfig sic = connectorConfigurationManagerService.getInstanceConfiguration(
                                instanceConfig.getName(), si, serviceInstanceConfigurer);
                        if (sic != null) {
                            String propValueInOtherInstance = sic.getValue();
                            // an empty value clashes with nothing
                            if (StringUtils.isNotEmpty(propValueInOtherInstance)
                                    && propValueInOtherInstance.equals(instanceConfig.getValue())) {
                                // The message key is built as service name, property name and
                                // ".name", so service "Foo" with property "zone" reads
                                // "Foo.zone.name"; that key must exist or getMessage throws
                                // NoSuchMessageException.
                                String propMsgKey = service.getServiceName() + "." + instanceConfig.getName() + ".name";
                                String[] args = { messagesource.getMessage(propMsgKey, null, null) };
                                throw new DuplicateValueForUniqueServiceConfigException(
                                        messagesource.getMessage("serviceInstance.unique.property.violation.Error",
                                                args, null), new Exception());
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Records a version entry holding the marshalled descriptor, the joined change log and the
     * status; a SUCCESS status also makes currentVersion the service's vendor version, and a
     * marshalling failure is logged and records nothing.
     */
    @Override
    public void createServiceVersion(Service service, BootstrapServiceXmlBean bootStrapServXmlBean,
            String currentVersion, String previousVersion, List<String> changelogList,
            ServiceVersionInfo.ServiceVersionStatus status) {
        try {
            // A fresh marshaller per call from the shared context.
            Marshaller m = jc.createMarshaller();
            StringWriter sw = new StringWriter();
            m.marshal(bootStrapServXmlBean, sw);
            
            String changelog = null;
            if (CollectionUtils.isNotEmpty(changelogList)) {
                // Change log entries are joined with "|", so ["added new Role..admin", "x
                // removed."] becomes "added new Role..admin|x removed."; an empty or null list
                // stores null.
                changelog = StringUtils.join(changelogList, "|");
            }
            ServiceVersionInfo info = new ServiceVersionInfo(service, service.getServiceName(), currentVersion,
                    previousVersion, sw.toString(), changelog, status, new Date(), new Date());
            // Loaded first: a record queued on the unloaded bag is written again by each merge of
            // the service.
            Hibernate.initialize(service.getServiceVersionInfo());
            // Both branches add the record; only SUCCESS moves the service's vendor version
            // forward.
            if (ServiceVersionInfo.ServiceVersionStatus.SUCCESS.equals(status)) {
                service.setVendorVersion(currentVersion);
                service.getServiceVersionInfo().add(info);
            }
            else {
                service.getServiceVersionInfo().add(info);
            }
        }
        catch (JAXBException e) {
            logger.error("JAXBException..", e);
        }
        
    }
    
    /**
     * Same record as the bean variant but with the raw stream text as the stored descriptor, and
     * the vendor version is left unchanged whatever the status.
     */
    @Override
    public void createServiceVersion(Service service, InputStream inputStream, String currentVersion,
            String previousVersion, List<String> changelogList, ServiceVersionInfo.ServiceVersionStatus status) {
        // Reads the stream to its end without closing it; the caller owns the stream.
        String fileAsString = readFileAsString(inputStream);
        String changelog = null;
        if (CollectionUtils.isNotEmpty(changelogList)) {
            changelog = StringUtils.join(changelogList, "|");
        }
        ServiceVersionInfo info = new ServiceVersionInfo(service, service.getServiceName(), currentVersion,
                previousVersion, fileAsString, changelog, status, new Date(), new Date());
        service.getServiceVersionInfo().add(info);
    }
    
    /**
     * Reads until end of stream in 1024-byte chunks, decoding each chunk with the platform default
     * charset; an IOException is logged and the text read so far is returned.
     */
    private String readFileAsString(InputStream fis) {
        StringBuffer fileData = new StringBuffer();
        try {
            fileData = new StringBuffer(1000);
            byte[] buf = new byte[1024];
            int numRead = 0;
            while ((numRead = fis.read(buf)) != -1) {
                String readData = new String(buf, 0, numRead);
                fileData.append(readData);
                buf = new byte[1024];
            }
        }
        catch (IOException e) {
            logger.debug(e);
        }
        return fileData.toString();
    }
    
    /**
     * Fills configuration metadata from one descriptor property: name, type, normalised
     * validation, encryption flag, default value and unique flag.
     */
    private void createServiceConfigurationMetaData(ServiceConfigurationMetadata metadata,
            BootstrapServiceXmlBean.Bootstrap.Configuration.Property property) throws Exception {
        metadata.setName(property.getId());
        metadata.setType(property.getType());
        metadata.setValidation(validationJsonPreprocessor(property.getType(), property.getValidation()));
        // Anything but a case-insensitive "true" leaves the property unencrypted.
        metadata.setIsEncrypted(Boolean.valueOf(property.getEncrypted()));
        // Encrypted properties never keep the descriptor's default value; for example
        // encrypted="true" with a default of "abc" stores no default.
        if (metadata.getIsEncrypted() != null && !metadata.getIsEncrypted()) {
            metadata.setDefaultVal(property.getDefaultVal());
        }
        metadata.setUnique(Boolean.valueOf(property.getUnique()));
    }
    
    /**
     * Builds a resource type with its properties, grouped and ungrouped components, at most one
     * dependency and its generated usages, all linked back to the new resource type.
     */
    private ServiceResourceType createServiceResourceType(BootstrapServiceXmlBean.ResourceMetadata.ResourceType resourceType,
            Service service) throws Exception {
        ServiceResourceType serviceResourceType = new ServiceResourceType();
        serviceResourceType.setService(service);
        serviceResourceType.setResourceTypeName(resourceType.getName());
        serviceResourceType.setComponentSelector(resourceType.getComponentSelector());
        // Enum valueOf throws on an unknown constraint name, which aborts the registration.
        if (resourceType.getConstraint() != null) {
            serviceResourceType
            .setConstraint(ServiceResourceType.ResourceConstraint.valueOf(resourceType.getConstraint()));
        }
        // Properties are optional; when present, a non-null editor is copied before the property
        // loop.
        if (resourceType.getProperties() != null) {
            if (resourceType.getProperties().getEditor() != null) {
                serviceResourceType.setEditor(resourceType.getProperties().getEditor());
            }
        }
        
        List<ServiceResourceTypeProperty> serviceResourceTypeProperties = new ArrayList<ServiceResourceTypeProperty>();
        if (resourceType.getProperties() != null) {
            ServiceResourceTypeProperty serviceResourceTypeProperty;
            for (BootstrapServiceXmlBean.ResourceMetadata.ResourceType.Properties.Property property : resourceType
                    .getProperties().getProperty()) {
                serviceResourceTypeProperty = createServiceResourceTypeProperty(property, serviceResourceType);
                serviceResourceTypeProperties.add(serviceResourceTypeProperty);
            }
        }
        
        List<ServiceResourceTypeGroup> serviceResourceGroups = new ArrayList<ServiceResourceTypeGroup>();
        // Components inside groups are linked to their group; ungrouped components follow with a
        // null group.
        if (resourceType.getGroup() != null) {
            createGroupElements(resourceType.getGroup(), serviceResourceType, service, serviceResourceGroups);
        }
        
        List<ServiceResourceTypeGroupComponent> serviceResourceGroupsComponents = new ArrayList<ServiceResourceTypeGroupComponent>();
        for (BootstrapServiceXmlBean.ResourceMetadata.ResourceType.Group.Component component : resourceType
                .getComponent()) {
            createNewComponent(component, service, serviceResourceGroupsComponents, null, serviceResourceType);
        }
        
        List<ServiceResourceTypeDependency> serviceResourceTypeDependencies = new ArrayList<ServiceResourceTypeDependency>();
        // Only one depends element is read, so the dependency list holds zero or one entry.
        if (resourceType.getDepends() != null) {
            ServiceResourceTypeDependency serviceResourceTypeDependency = createServiceResourceTypeDependency(
                    resourceType, serviceResourceType);
            serviceResourceTypeDependencies.add(serviceResourceTypeDependency);
        }
        List<ServiceResourceTypeGeneratedUsage> serviceResourceGenerates = new ArrayList<ServiceResourceTypeGeneratedUsage>();
        // Generated usages are recorded by name here and linked to usage types later, in
        // populateAccountConfigurations or during upgrades.
        if (resourceType.getGenerates() != null) {
            ServiceResourceTypeGeneratedUsage serviceResourceGenerate;
            for (String usage : resourceType.getGenerates().getUsage()) {
                serviceResourceGenerate = createServiceResourceGenerate(usage, serviceResourceType);
                serviceResourceGenerates.add(serviceResourceGenerate);
            }
        }
        // Update serviceResourceType with Dependencies, Generates, Properties and Other details
        serviceResourceType.setServiceResourceTypeDependencies(serviceResourceTypeDependencies);
        serviceResourceType.setServiceResourceGenerate(serviceResourceGenerates);
        serviceResourceType.setServiceResourceTypeProperty(serviceResourceTypeProperties);
        serviceResourceType.setServiceResourceGroups(serviceResourceGroups);
        serviceResourceType.setServiceResourceGroupsComponents(serviceResourceGroupsComponents);
        
        return serviceResourceType;
    }
    
    private ServiceResourceTypeDependency createServiceResourceTypeDependency(
            BootstrapServiceXmlBean.ResourceMetadata.ResourceType resourceType, ServiceResourceType serviceResourceType) {
        ServiceResourceTypeDependency serviceResourceTypeDependency = new ServiceResourceTypeDependency();
        serviceResourceTypeDependency.setServiceResourceType(serviceResourceType);
        // The dependency type must name a DependencyType constant or valueOf throws.
        serviceResourceTypeDependency.setDependencyType(ServiceResourceTypeDependency.DependencyType
                .valueOf(resourceType.getDepends().getType()));
        serviceResourceTypeDependency.setTargetServiceResourceName(resourceType.getDepends().getValue());
        return serviceResourceTypeDependency;
    }
    
    /**
     * Creates the link by usage name only; the usage type itself is attached elsewhere.
     */
    private ServiceResourceTypeGeneratedUsage createServiceResourceGenerate(String usage,
            ServiceResourceType serviceResourceType) {
        ServiceResourceTypeGeneratedUsage serviceResourceGenerate = new ServiceResourceTypeGeneratedUsage();
        serviceResourceGenerate.setServiceResourceType(serviceResourceType);
        serviceResourceGenerate.setUsageTypeName(usage);
        return serviceResourceGenerate;
    }
    
    /**
     * Appends one built group per descriptor group to the caller's list.
     */
    private void createGroupElements(List<BootstrapServiceXmlBean.ResourceMetadata.ResourceType.Group> inputGroup,
            ServiceResourceType serviceResourceType, Service service,
            List<ServiceResourceTypeGroup> serviceResourceGroups) {
        ServiceResourceTypeGroup serviceResourceGroup;
        for (BootstrapServiceXmlBean.ResourceMetadata.ResourceType.Group group : inputGroup) {
            serviceResourceGroup = createServiceResourceTypeGrp(group, serviceResourceType, service);
            serviceResourceGroups.add(serviceResourceGroup);
        }
    }
    
    /**
     * Builds a group and its components, each component pointing at both the group and the
     * resource type.
     */
    private ServiceResourceTypeGroup createServiceResourceTypeGrp(
            BootstrapServiceXmlBean.ResourceMetadata.ResourceType.Group group, ServiceResourceType serviceResourceType,
            Service service) {
        ServiceResourceTypeGroup serviceResourceGroup = new ServiceResourceTypeGroup();
        ArrayList<ServiceResourceTypeGroupComponent> serviceResourceGroupComponents = new ArrayList<ServiceResourceTypeGroupComponent>();
        // A group with no name keeps the entity's default group name.
        if (group.getName() != null) {
            serviceResourceGroup.setGroupName(group.getName());
        }
        serviceResourceGroup.setServiceResourceType(serviceResourceType);
        for (BootstrapServiceXmlBean.ResourceMetadata.ResourceType.Group.Component component : group.getComponent()) {
            createNewComponent(component, service, serviceResourceGroupComponents, serviceResourceGroup,
                    serviceResourceType);
        }
        serviceResourceGroup.setServiceResourceGroupComponents(serviceResourceGroupComponents);
        return serviceResourceGroup;
    }
    
    /**
     * Creates one component with its discriminator, targeting the given service, and appends it to
     * the caller's list; a null group marks a component placed directly under the resource type.
     */
    private void createNewComponent(BootstrapServiceXmlBean.ResourceMetadata.ResourceType.Group.Component component,
            Service service, List<ServiceResourceTypeGroupComponent> serviceResourceGroupComponents,
            ServiceResourceTypeGroup serviceResourceGroup, ServiceResourceType serviceResourceType) {
        ServiceResourceTypeGroupComponent serviceResourceGroupComponent = new ServiceResourceTypeGroupComponent();
        serviceResourceGroupComponent.setResourceComponentName(component.getName());
        // Reconfigurable is set only when the descriptor states it; Boolean.valueOf turns anything
        // but "true" into false.
        if (component.getReconfigurable() != null) {
            serviceResourceGroupComponent.setReconfigurable(Boolean.valueOf(component.getReconfigurable()));
        }
        serviceResourceGroupComponent.setServiceResourceGroup(serviceResourceGroup);
        serviceResourceGroupComponent.setServiceResourceType(serviceResourceType);
        // Each component gets its own discriminator pointing back at it.
        ServiceComponentDiscriminator serviceComponentDiscriminator = new ServiceComponentDiscriminator();
        serviceComponentDiscriminator.setServiceResourceTypeGroupComponent(serviceResourceGroupComponent);
        serviceComponentDiscriminator.setDiscriminatorName(component.getDiscriminator());
        serviceComponentDiscriminator.setTargetServiceId(service);
        serviceResourceGroupComponent.setServiceComponentDiscriminator(serviceComponentDiscriminator);
        serviceResourceGroupComponents.add(serviceResourceGroupComponent);
    }
    
    /**
     * Creates a resource type property; its validation is normalised only when the descriptor
     * gives one and otherwise left unset.
     */
    private ServiceResourceTypeProperty createServiceResourceTypeProperty(
            BootstrapServiceXmlBean.ResourceMetadata.ResourceType.Properties.Property property,
            ServiceResourceType serviceResourceType) throws Exception {
        ServiceResourceTypeProperty newServiceResourceTypeProperty = new ServiceResourceTypeProperty();
        newServiceResourceTypeProperty.setServiceResourceType(serviceResourceType);
        newServiceResourceTypeProperty.setName(property.getId());
        newServiceResourceTypeProperty.setType(property.getType());
        
        if (property.getValidation() != null) {
            newServiceResourceTypeProperty.setValidation(validationJsonPreprocessor(property.getType(),
                    property.getValidation()));
        }
        return newServiceResourceTypeProperty;
    }
    
    /**
     * Builds a UOM named by its raw unit; a missing monthly flag counts as false, and scales are
     * read only for non-discrete UOMs, so a discrete UOM gets an empty scale set.
     */
    private ServiceUsageTypeUom createUom(BootstrapServiceXmlBean.ResourceMetadata.Uom uom, Service service) {
        boolean isUomMonthly = uom.isMonthly() != null && uom.isMonthly();
        ServiceUsageTypeUom currentUom = new ServiceUsageTypeUom(uom.getRaw(), service,
                isUomMonthly);
        currentUom.setDiscrete(uom.getDiscrete());
        Set<ServiceUsageTypeUomScale> currentUomScales = new HashSet<ServiceUsageTypeUomScale>();
        if (uom.getScale() != null && !currentUom.getDiscrete()) {
            for (BootstrapServiceXmlBean.ResourceMetadata.Uom.Scale scale : uom.getScale()) {
                ServiceUsageTypeUomScale currentScale = createScale(scale, currentUom);
                currentUomScales.add(currentScale);
            }
        }
        currentUom.setServiceUsageTypeUomScale(currentUomScales);
        return currentUom;
    }
    
    public ServiceUsageTypeUomScale createScale(BootstrapServiceXmlBean.ResourceMetadata.Uom.Scale scale,
            ServiceUsageTypeUom currentUom) {
        // Missing default and monthly flags both count as false.
        boolean isDefault = scale.isDefault() != null && scale.isDefault();
        boolean isMonthly = scale.isMonthly() != null && scale.isMonthly();
        ServiceUsageTypeUomScale currentScale = new ServiceUsageTypeUomScale(scale.getName(),
                new BigDecimal(scale.getConversionFactor()), isDefault, isMonthly,
                currentUom);
        return currentScale;
    }
    
    /**
     * Builds a usage type and binds it to the service's UOM of the same name, creating a
     * non-monthly UOM with the usage type's discrete flag when none exists; the new UOM joins the
     * service's list, so later usage types reuse it.
     */
    private ServiceUsageType createServiceUsageType(BootstrapServiceXmlBean.ResourceMetadata.UsageType usageType,
            Service service) {
        ServiceUsageType serviceUsageType = new ServiceUsageType();
        serviceUsageType.setService(service);
        serviceUsageType.setUsageTypeName(usageType.getName());
        // Discrete and clone are copied only when given, leaving the entity defaults otherwise.
        if (usageType.getDiscrete() != null) {
            serviceUsageType.setDiscrete(usageType.getDiscrete());
        }
        if (usageType.getClone() != null) {
            serviceUsageType.setCloneResource(usageType.getClone());
        }
        
        ServiceUsageTypeUom serviceUsageTypeUomToBeSet = null;
        for (ServiceUsageTypeUom currentServiceUsageTypeUom : service.getServiceUsageTypeUoms()) {
            if (currentServiceUsageTypeUom.getName().equals(usageType.getUom())) {
                // Two usage types sharing a UOM name must agree on discreteness; a mismatch throws
                // IllegalArgumentException from Assert and aborts the registration or upgrade.
                Assert.isTrue(
                        currentServiceUsageTypeUom.getDiscrete() == serviceUsageType.getDiscrete(),
                        "Non-matching discrete fields for existing UOM and the newly added UOM "
                                + currentServiceUsageTypeUom.getName() + ". Old was "
                                + currentServiceUsageTypeUom.getDiscrete() + " and new is "
                                + usageType.getDiscrete() + " for usage type " + usageType.getName());
                serviceUsageTypeUomToBeSet = currentServiceUsageTypeUom;
                break;
            }
        }
        if (serviceUsageTypeUomToBeSet == null) {
            serviceUsageTypeUomToBeSet = new ServiceUsageTypeUom(usageType.getUom(), service, false);
            serviceUsageTypeUomToBeSet.setDiscrete(serviceUsageType.getDiscrete());
            service.getServiceUsageTypeUoms().add(serviceUsageTypeUomToBeSet);
        }
        serviceUsageType.setServiceUsageTypeUom(serviceUsageTypeUomToBeSet);
        
        List<ServiceUsageTypeDiscriminator> serviceUsageTypeDiscriminators = new ArrayList<ServiceUsageTypeDiscriminator>();
        // Each content string of the usage type element becomes one discriminator targeting this
        // service.
        for (String discriminator : usageType.getContent()) {
            ServiceUsageTypeDiscriminator serviceUsageTypeDiscriminator = createServiceUsageTypeDiscriminator(
                    discriminator, serviceUsageType, service);
            serviceUsageTypeDiscriminators.add(serviceUsageTypeDiscriminator);
        }
        serviceUsageType.setServiceUsageTypeDiscriminators(serviceUsageTypeDiscriminators);
        return serviceUsageType;
    }
    
    private ServiceUsageTypeDiscriminator createServiceUsageTypeDiscriminator(String discriminator,
            ServiceUsageType serviceUsageType, Service service) {
        ServiceUsageTypeDiscriminator serviceUsageTypeDiscriminator = new ServiceUsageTypeDiscriminator();
        serviceUsageTypeDiscriminator.setServiceUsageType(serviceUsageType);
        serviceUsageTypeDiscriminator.setDiscriminatorName(discriminator);
        serviceUsageTypeDiscriminator.setTargetServiceId(service);
        return serviceUsageTypeDiscriminator;
    }
    
    /**
     * Stores the filter name as a discriminator; the filter targets its own service.
     */
    private ServiceFilter createServiceFilter(BootstrapServiceXmlBean.ResourceMetadata.Filter filter, Service service) {
        ServiceFilter serviceFilter = new ServiceFilter();
        serviceFilter.setService(service);
        serviceFilter.setTargetServiceId(service);
        serviceFilter.setDiscriminatorName(filter.getName());
        return serviceFilter;
    }
    
    /**
     * Saves a new authority for the role with its scope and service, then grants it to every
     * profile of the matching admin list: global-admin scope goes to the first list, tenant-admin
     * scope to the second, and any other scope to none.
     */
    private void createCloudServiceRole(BootstrapServiceXmlBean.Roles.Role cloudServiceRole,
            Collection<Profile> opsAdminProfile, Collection<Profile> nonOpsAdminProfile, Service service) {
        String authorityName = cloudServiceRole.getName();
        Authority authority = new Authority();
        authority.setAuthority(authorityName);
        // The role's scope name is resolved to a Scope before saving.
        SecurityContextScope.Scope scope = SecurityContextScope.getScopeFromScopeName(cloudServiceRole.getScope());
        authority.setScope(scope);
        authority.setCpbmService(service);
        authorityService.save(authority);
        if (SecurityContextScope.isInScope(scope, SecurityContextScope.Scope.GLOBAL_ADMIN)) {
            for (Profile profile : opsAdminProfile) {
                // The lock is taken on the profile object from the listed collection; each profile
                // is fetched again by id before the update so the authority is added to its
                // current state.
                synchronized (profile) {
                    profile = profileService.getProfile(profile.getId());
                    profileService.update(profile, new String[] { authorityName });
                }
            }
        } else if (SecurityContextScope.isInScope(scope, SecurityContextScope.Scope.TENANT_ADMIN)) {
            for (Profile profile : nonOpsAdminProfile) {
                synchronized (profile) {
                    profile = profileService.getProfile(profile.getId());
                    profileService.update(profile, new String[] { authorityName });
                }
            }
        }
    }
    
    /**
     * Applies a descriptor upgrade to the installed service in a fixed order: configuration
     * metadata, UOMs, usage types, the UOM deletion check, resource types, filters, roles, account
     * controls, channel settings, account configuration, then a SUCCESS version record; changes
     * stay on the in-memory service until the caller merges it.
     */
    private void updateService(BootstrapServiceXmlBean bootstrapServiceXml, Service service,
            List<String> changeLogList, List<Long> removedConfigPropertyId)
            throws ConnectorManagementServiceException {
        logger.debug("Service Update starts");
        
        Set<ServiceConfigurationMetadata> serviceConfigurationMetadata = service.getServiceConfigurationMetadata();
        try {
            // Authorities are read before any role is added, so checkAndUpdateRoles compares the
            // descriptor with the roles that existed beforehand.
            List<Authority> authorityList = authorityService.findByService(service);
            
            // update service configuration metadata
            checkAndUpdateServiceConfigurationMetadata(serviceConfigurationMetadata, bootstrapServiceXml.getBootstrap()
                    .getConfiguration().getProperty(), service, changeLogList, removedConfigPropertyId);
            
            // update service Resource mapped UOMs
            List<ServiceUsageTypeUom> oldServiceUsageTypeUoms = service.getServiceUsageTypeUoms();
            // UOMs are updated before usage types so a usage type can bind to a UOM first
            // introduced by this descriptor.
            if (bootstrapServiceXml.getResourceMetadata() != null
                    && bootstrapServiceXml.getResourceMetadata().getUom() != null) {
                checkAndUpdateUom(bootstrapServiceXml.getResourceMetadata().getUom(), service, changeLogList);
            }
            else {
                logger.debug("No UOM in the config for update");
            }
            
            // update service resource mapped Usage Type
            if (bootstrapServiceXml.getResourceMetadata() != null
                    && bootstrapServiceXml.getResourceMetadata().getUsageType() != null) {
                checkAndUpdateUsageType(bootstrapServiceXml.getResourceMetadata().getUsageType(), service, changeLogList);
            }
            else {
                logger.debug("No Usage Type in the config for update");
            }
            
            // check that no uom deletion takes place
            if (bootstrapServiceXml.getResourceMetadata() != null
                    && bootstrapServiceXml.getResourceMetadata().getUom() != null) {
                // The size and membership checks run after usage types were processed, because
                // usage types can add UOMs too.
                int newUomCount = service.getServiceUsageTypeUoms().size();
                Assert.isTrue(oldServiceUsageTypeUoms.size() <= newUomCount,
                        "Service UOM Deletion is not allowed. Earlier count was " + oldServiceUsageTypeUoms.size()
                                + " and new count is " + newUomCount);
                for (ServiceUsageTypeUom serviceUsageTypeUom : oldServiceUsageTypeUoms) {
                    Assert.isTrue(service.getServiceUsageTypeUoms().contains(serviceUsageTypeUom),
                            "Service UOM Deletion is not allowed as new list does not contain "
                                    + serviceUsageTypeUom.getName());
                }
            }
            else {
                logger.debug("No UOM in the config for update");
            }
            
            // update service resource types
            if (bootstrapServiceXml.getResourceMetadata() != null) {
                // Resource types come after usage types, so a new generated usage can link to a
                // usage type added in the same upgrade.
                checkAndUpdateServiceResourceType(bootstrapServiceXml.getResourceMetadata(), service, changeLogList);
            }
            else {
                logger.debug("No Resource Metadata in the config for update");
            }
            
            if (bootstrapServiceXml.getResourceMetadata() != null
                    && bootstrapServiceXml.getResourceMetadata().getFilter() != null) {
                checkAndUpdateFilters(bootstrapServiceXml.getResourceMetadata().getFilter(), service, changeLogList);
            }
            else {
                logger.debug("No Filters in the config for update");
            }
            
            // add new roles to the service
            if (bootstrapServiceXml.getRoles() != null) {
                checkAndUpdateRoles(bootstrapServiceXml.getRoles(), service, authorityList, changeLogList);
            }
            else {
                logger.debug("No Roles in the config for update");
            }

            // update account controls
            if (bootstrapServiceXml.getAccountControls() != null) {
                checkAndUpdateAccountControlsSettings(service.getAccountControlServiceConfigMetadata(),
                        bootstrapServiceXml.getAccountControls(), service, changeLogList, removedConfigPropertyId);
            }
            else {
                logger.debug("No Account Controls to Update");
            }

            // update Channel Settings
            if (bootstrapServiceXml.getChannelSettings() != null) {
                checkAndUpdateChannelSettings(service.getChannelSettingServiceConfigMetadata(),
                        bootstrapServiceXml.getChannelSettings(), service, changeLogList, removedConfigPropertyId);
            }
            else {
                logger.debug("No Channel Settings to Update");
            }

            // update account Configuration props
            if (bootstrapServiceXml.getBootstrap().getAccountConfiguration() != null) {
                checkAndUpdateAccountConfiguration(bootstrapServiceXml.getBootstrap(), bootstrapServiceXml, service,
                        changeLogList, removedConfigPropertyId);
            }
            else {
                logger.debug("No Account Configuration to Update");
            }
            
            // create version info
            createServiceVersion(service, bootstrapServiceXml, bootstrapServiceXml.getBootstrap().getVendor()
                    .getVersion(), service.getVendorVersion(), changeLogList,
                    ServiceVersionInfo.ServiceVersionStatus.SUCCESS);
        }
        catch (Exception e) {
            logger.error("Update Service Failed.." + e.getMessage());
            // Clearing the session drops every pending in-memory change before the service is
            // reloaded from the database for the failure record.
            serviceDAO.clear();
            Service newService = serviceDAO.find(service.getId());
            List<String> message = new ArrayList<String>();
            message.add(e.getMessage());
            // The FAILED record keeps the exception text as its only change log entry and leaves
            // the stored vendor version as it was.
            createServiceVersion(newService, bootstrapServiceXml, bootstrapServiceXml.getBootstrap().getVendor()
                    .getVersion(), service.getVendorVersion(), message, ServiceVersionInfo.ServiceVersionStatus.FAILED);
            
            // Wrapping hands the caller a ConnectorManagementServiceException whatever the
            // original failure was.
            throw new ConnectorManagementServiceException("Update Service Failed", e);
        }
    }
    
    private void checkAndUpdateRoles(BootstrapServiceXmlBean.Roles roles, Service service,
            List<Authority> authorityList, List<String> changeLogList) {
        // For example two stored roles and a descriptor with one role fail the count check before
        // any membership test.
        int newSize = roles.getRole().size();
        int oldSize = authorityList.size();
        // check that no role deletion takes place.
        Assert.isTrue(oldSize <= newSize, "Service Role Deletion is not allowed");
        for (Authority authority : authorityList) {
            // The probe carries only the name, so this membership test depends on Role equality
            // comparing names.
            BootstrapServiceXmlBean.Roles.Role role = new BootstrapServiceXmlBean.Roles.Role();
            role.setName(authority.getAuthority());
            Assert.isTrue(roles.getRole().contains(role), "Service Role Deletion is not allowed");
        }
        
        // The portal user is installed only around the creation of new roles.
        setPortalAsCurrentUser();
        Collection<Profile> opsAdminProfile = profileService.listAllProfiles(SecurityContextScope.Scope.GLOBAL_ADMIN);
        Collection<Profile> nonOpsAdminProfile = profileService.listAllProfiles(SecurityContextScope.Scope.TENANT_ADMIN);
        boolean isNew;
        for (BootstrapServiceXmlBean.Roles.Role role : roles.getRole()) {
            // A role is new when no stored authority has the same name; existing roles are never
            // altered.
            isNew = isNewRole(role, authorityList);
            if (isNew) {
                logger.debug("added new Role.." + role.getName());
                changeLogList.add("added new Role.." + role.getName());
                createCloudServiceRole(role, opsAdminProfile, nonOpsAdminProfile, service);
            }
        }
        unsetPortalAsCurrentUser();
    }
    
    private boolean isNewRole(BootstrapServiceXmlBean.Roles.Role role, List<Authority> authorityList) {
        boolean isNew = true;
        for (Authority authority : authorityList) {
            if (StringUtils.equals(role.getName(), authority.getAuthority())) {
                isNew = false;
                break;
            }
        }
        return isNew;
    }
    
    /**
     * Checks that every stored filter is still named in the descriptor, then appends the new ones
     * to the service's filter list in place; stored {a,b} with descriptor {a,b,c} adds c, while
     * {a,c} passes the count check but fails on b.
     */
    private void checkAndUpdateFilters(List<BootstrapServiceXmlBean.ResourceMetadata.Filter> filterList,
            Service service, List<String> changeLogList) {
        int newSize = filterList.size();
        List<ServiceFilter> serviceFilterList = service.getServiceFilters();
        int oldSize = serviceFilterList.size();
        // check that no filter deletion takes place.
        Assert.isTrue(oldSize <= newSize, "Service Filter Deletion is not allowed");

        // verify for each old filter there is corresponding new filter in the xml.
        for (ServiceFilter serviceFilter : serviceFilterList) {
            // The probe holds only the name, so the check relies on Filter equality by name.
            BootstrapServiceXmlBean.ResourceMetadata.Filter f = new BootstrapServiceXmlBean.ResourceMetadata.Filter();
            f.setName(serviceFilter.getDiscriminatorName());
            Assert.isTrue(filterList.contains(f), "Service Filter Deletion is not allowed");
        }
        boolean isNew;
        for (BootstrapServiceXmlBean.ResourceMetadata.Filter filter : filterList) {
            isNew = isNewFilter(filter.getName(), serviceFilterList);
            if (isNew) {
                logger.debug("added new Filter.." + filter.getName());
                changeLogList.add("added new Filter.." + filter.getName());
                ServiceFilter serviceFilter = createServiceFilter(filter, service);
                serviceFilterList.add(serviceFilter);
            }
        }
    }
    
    private boolean isNewFilter(String name, List<ServiceFilter> serviceFilterList) {
        boolean isNew = true;
        for (ServiceFilter serviceFilter : serviceFilterList) {
            if (StringUtils.equals(name, serviceFilter.getDiscriminatorName())) {
                isNew = false;
                break;
            }
        }
        return isNew;
    }
    
    /**
     * updates the usage type.
     * 
     * @param usageTypeList
     * @param service
     * @param changeLogList
     */
    private void checkAndUpdateUsageType(List<BootstrapServiceXmlBean.ResourceMetadata.UsageType> usageTypeList,
            Service service, List<String> changeLogList) {
        // For example three stored usage types and a descriptor listing two fail the count check
        // at once.
        int newSize = usageTypeList.size();
        List<ServiceUsageType> serviceUsageTypeList = service.getServiceUsageTypes();
        int oldSize = serviceUsageTypeList.size();
        // check that no usage type deletion takes place.
        Assert.isTrue(oldSize <= newSize, "Service Usage Type Deletion is not allowed. Earlier count was " + oldSize
                + " and new count is " + newSize);
        
        for (ServiceUsageType serviceUsageType : serviceUsageTypeList) {
            BootstrapServiceXmlBean.ResourceMetadata.UsageType utype = new BootstrapServiceXmlBean.ResourceMetadata.UsageType();
            utype.setName(serviceUsageType.getUsageTypeName());
            // The probe carries only the name, so the test relies on UsageType equality by name.
            Assert.isTrue(usageTypeList.contains(utype),
                    "Service Usage Type Deletion is not allowed as new service does not contain " + utype.getName());
        }
        
        boolean isNew;
        // Existing usage types are updated in place by isNewUsageType; only the new ones are built
        // and appended.
        for (BootstrapServiceXmlBean.ResourceMetadata.UsageType usageType : usageTypeList) {
            isNew = isNewUsageType(usageType, serviceUsageTypeList, service, changeLogList);
            if (isNew) {
                logger.debug("added new usageType.." + usageType.getName());
                changeLogList.add("added new usageType=" + usageType.getName());
                ServiceUsageType serviceUsageType = createServiceUsageType(usageType, service);
                serviceUsageTypeList.add(serviceUsageType);
            }
        }
    }
    
    /**
     * Returns true when no stored usage type has this name; otherwise the stored one is updated in
     * place (UOM rebinding and added discriminators) and false is returned.
     */
    private boolean isNewUsageType(BootstrapServiceXmlBean.ResourceMetadata.UsageType usageType,
            List<ServiceUsageType> serviceUsageTypeList, Service service, List<String> changeLogList) {
        // The last stored usage type with the name is the one updated.
        ServiceUsageType targetUsageType = findTargetUsageType(usageType, serviceUsageTypeList);
        if (targetUsageType == null) {
            return true;
        }
        
        // Changing the uom from metered to discrete and vice-versa is not allowed.
        Assert.isTrue(targetUsageType.getDiscrete() == usageType.getDiscrete(),
                "Change of uom from metered to discrete and vice-versa is not allowed for usage type "
                        + targetUsageType.getUsageTypeName());
        
        // Runs after the discreteness assertion, so a rebinding can only land on a UOM of the same
        // kind.
        checkAndUpdateUsageTypeUOM(targetUsageType, usageType, service);
        
        List<ServiceUsageTypeDiscriminator> serviceUsageTypeDiscriminatorList = targetUsageType
                .getServiceUsageTypeDiscriminators();
        List<String> discriminatorList = usageType.getContent();
        int newSize = discriminatorList.size();
        int oldSize = serviceUsageTypeDiscriminatorList.size();
        // check that no discriminator deletion takes place.
        Assert.isTrue(oldSize <= newSize, "Discriminator Deletion is not allowed. targetUsageType ="
                + targetUsageType.getUsageTypeName());
        
        // verify that for each old discriminator there is a corresponding discriminator in new list.
        for (ServiceUsageTypeDiscriminator serviceUsageTypeDiscriminator : serviceUsageTypeDiscriminatorList) {
            // Every stored discriminator must still be listed; new ones are appended by
            // checkAndUpdateUsageDiscriminator.
            Assert.isTrue(discriminatorList.contains(serviceUsageTypeDiscriminator.getDiscriminatorName()),
                    "Discriminator Deletion is not allowed. targetUsageType ="
                            + targetUsageType.getUsageTypeName());
        }
        
        for (String discriminator : discriminatorList) {
            checkAndUpdateUsageDiscriminator(discriminator, serviceUsageTypeDiscriminatorList, targetUsageType,
                    service, changeLogList);
        }
        return false;
    }
    
    /**
     * Points the existing usage type at the uom named in the new definition when the uom name changed.
     * 
     * @param targetUsageType
     * @param usageType
     * @param service
     */
    private void checkAndUpdateUsageTypeUOM(ServiceUsageType targetUsageType,
            BootstrapServiceXmlBean.ResourceMetadata.UsageType usageType, Service service) {
        ServiceUsageTypeUom serviceUsageTypeUomToBeSet = null;
        // Nothing changes when the UOM name is the same; otherwise the usage type moves to the
        // service's UOM with the new name.
        if (!StringUtils.equals(targetUsageType.getServiceUsageTypeUom().getName(), usageType.getUom())) {
            for (ServiceUsageTypeUom currentServiceUsageTypeUom : service.getServiceUsageTypeUoms()) {
                if (currentServiceUsageTypeUom.getName().equals(usageType.getUom())) {
                    Assert.isTrue(currentServiceUsageTypeUom.getDiscrete() == targetUsageType.getDiscrete(),
                            "Non-matching discrete fields for existing Usage Type and the intended UOM which are"
                                    + targetUsageType.getDiscrete() + " and " + currentServiceUsageTypeUom.getDiscrete()
                                    + " respectively.");
                    serviceUsageTypeUomToBeSet = currentServiceUsageTypeUom;
                    break;
                }
            }
            // The created UOM takes the usage type's discrete flag and is not monthly, matching
            // what createServiceUsageType does during registration.
            if (serviceUsageTypeUomToBeSet == null) {
                serviceUsageTypeUomToBeSet = new ServiceUsageTypeUom(usageType.getUom(), service, false);
                serviceUsageTypeUomToBeSet.setDiscrete(targetUsageType.getDiscrete());
                service.getServiceUsageTypeUoms().add(serviceUsageTypeUomToBeSet);
            }
            targetUsageType.setServiceUsageTypeUom(serviceUsageTypeUomToBeSet);
        }
    }
    
    /**
     * Appends a discriminator to the stored usage type when none with the same name exists,
     * logging the addition in the change log.
     */
    private void checkAndUpdateUsageDiscriminator(String discriminator,
            List<ServiceUsageTypeDiscriminator> serviceUsageTypeDiscriminatorList, ServiceUsageType targetUsageType,
            Service service, List<String> changeLogList) {
        boolean isNew = true;
        for (ServiceUsageTypeDiscriminator serviceUsageTypeDiscriminator : serviceUsageTypeDiscriminatorList) {
            if (StringUtils.equals(discriminator, serviceUsageTypeDiscriminator.getDiscriminatorName())) {
                isNew = false;
                break;
            }
        }
        if (isNew) {
            logger.debug("added new usage discriminator..." + discriminator + "...for.."
                    + targetUsageType.getUsageTypeName());
            changeLogList.add("added new usage discriminator..." + discriminator + "...for.."
                    + targetUsageType.getUsageTypeName());
            ServiceUsageTypeDiscriminator serviceUsageTypeDiscriminator = createServiceUsageTypeDiscriminator(
                    discriminator, targetUsageType, service);
            serviceUsageTypeDiscriminatorList.add(serviceUsageTypeDiscriminator);
        }
    }
    
    private ServiceUsageType findTargetUsageType(BootstrapServiceXmlBean.ResourceMetadata.UsageType usageType,
            List<ServiceUsageType> serviceUsageTypeList) {
        ServiceUsageType targetUsageType = null;
        // No early exit, so with duplicate names the last match is returned.
        for (ServiceUsageType serviceUsageType : serviceUsageTypeList) {
            if (StringUtils.equals(usageType.getName(), serviceUsageType.getUsageTypeName())) {
                targetUsageType = serviceUsageType;
            }
        }
        return targetUsageType;
    }
    
    /**
     * adds the uoms that do not exist yet and updates the scales of the existing ones.
     * 
     * @param newUomList
     * @param service
     * @param changeLogList
     */
    private void checkAndUpdateUom(List<BootstrapServiceXmlBean.ResourceMetadata.Uom> newUomList, Service service,
            List<String> changeLogList) {
        List<ServiceUsageTypeUom> serviceUomList = service
                .getServiceUsageTypeUoms();
        boolean isNew;
        for (BootstrapServiceXmlBean.ResourceMetadata.Uom uom : newUomList) {
            // isNewUom also updates the scales of an existing UOM; only unknown UOMs are built
            // here.
            isNew = isNewUom(uom, serviceUomList, changeLogList);
            if (isNew) {
                logger.debug("added new UOM.." + uom.getRaw());
                changeLogList.add("added new UOM.." + uom.getRaw());
                ServiceUsageTypeUom newUom = createUom(uom, service);
                serviceUomList.add(newUom);
            }
        }
    }
    
    /**
     * Returns true for a UOM not yet stored; for a stored one it asserts the discrete flag is
     * unchanged and, when not discrete, checks scale deletions and appends new scales, returning
     * false.
     */
    private boolean isNewUom(BootstrapServiceXmlBean.ResourceMetadata.Uom uom, List<ServiceUsageTypeUom> serviceUomList,
            List<String> changeLogList) {
        boolean isNew = true;
        String raw = uom.getRaw();
        ServiceUsageTypeUom targetServiceUsageTypeUom = null;
        for (ServiceUsageTypeUom serviceUsageTypeUom : serviceUomList) {
            if (StringUtils.equals(raw, serviceUsageTypeUom.getName())) {
                targetServiceUsageTypeUom = serviceUsageTypeUom;
                isNew = false;
                break;
            }
        }
        
        if (isNew) {
            return isNew;
        }
        
        // the discrete flag of an existing uom cannot be changed during an update.
        Assert.isTrue(uom.getDiscrete() == targetServiceUsageTypeUom.getDiscrete(),
                "Change of countalble from " + targetServiceUsageTypeUom.getDiscrete() + " to " + uom.getDiscrete()
                        + " are not allowed for uom " + uom.getRaw());
        
        if (uom.getDiscrete()) {
            return false;
        }
        
        // update scale if there are new scales.
        List<BootstrapServiceXmlBean.ResourceMetadata.Uom.Scale> scaleList = uom.getScale();
        // For example stored scales {GB, MB, KB} under raw unit GB give an old size of 2, so the
        // descriptor must list at least two scales and include MB and KB.
        int newSize = scaleList.size();
        Set<ServiceUsageTypeUomScale> serviceUsageTypeUomScaleSet = targetServiceUsageTypeUom
                .getServiceUsageTypeUomScale();
        // the stored scales include one named after the raw uom itself.
        int oldSize = serviceUsageTypeUomScaleSet.size() - 1;
        // check that no scale deletion takes place.
        Assert.isTrue(oldSize <= newSize, "Scale removal is not allowed");
        
        // verify for each scale in old list to be in new list.
        for (ServiceUsageTypeUomScale serviceUsageTypeUomScale : serviceUsageTypeUomScaleSet) {
            // The raw-named scale is skipped because it is absent from the descriptor and would
            // otherwise fail the membership check.
            if (raw.equals(serviceUsageTypeUomScale.getName())) {
                // the scale named after the raw uom is not listed in the xml.
                continue;
            }
            // The probe holds only the name, so the check relies on Scale equality by name.
            BootstrapServiceXmlBean.ResourceMetadata.Uom.Scale scale = new BootstrapServiceXmlBean.ResourceMetadata.Uom.Scale();
            scale.setName(serviceUsageTypeUomScale.getName());
            Assert.isTrue(scaleList.contains(scale), "Scale removal is not allowed");
        }
        
        for (BootstrapServiceXmlBean.ResourceMetadata.Uom.Scale scale : scaleList) {
            isNew = isNewScale(scale, serviceUsageTypeUomScaleSet);
            if (isNew) {
                logger.debug("New Scale " + scale.getName() + " added.");
                changeLogList.add("New Scale " + scale.getName() + " added.");
                ServiceUsageTypeUomScale currentScale = createScale(scale,
                        targetServiceUsageTypeUom);
                // New scales are attached to the stored UOM, which owns them.
                targetServiceUsageTypeUom.addServiceUsageTypeUomScale(currentScale);
            }
        }
        return false;
    }
    
    /**
     * A scale is new when no stored scale shares its name, the raw-named one included.
     */
    private boolean isNewScale(BootstrapServiceXmlBean.ResourceMetadata.Uom.Scale scale,
            Set<ServiceUsageTypeUomScale> serviceUsageTypeUomScaleSet) {
        boolean newScale = true;
        for (ServiceUsageTypeUomScale serviceUsageTypeUomScale : serviceUsageTypeUomScaleSet) {
            if (StringUtils.equals(scale.getName(), serviceUsageTypeUomScale.getName())) {
                newScale = false;
                break;
            }
        }
        return newScale;
    }

    private void checkAndUpdateServiceResourceType(BootstrapServiceXmlBean.ResourceMetadata resourceMetadata,
            Service service, List<String> changeLogList) throws Exception {
        // A descriptor with resource metadata but no resource types has size zero, so any stored
        // resource type fails this check.
        int newSize = resourceMetadata.getResourceType().size();
        int oldSize = service.getServiceResourceTypes().size();
        // verify that there is no service resource type deletion.
        Assert.isTrue(oldSize <= newSize, "Service Resource Type Deletion is not allowed");
        // verify for each Resource Type in old service to be there in new xml.
        List<BootstrapServiceXmlBean.ResourceMetadata.ResourceType> newResourceTypeList = resourceMetadata
                .getResourceType();
        for (ServiceResourceType serviceResourceType : service.getServiceResourceTypes()) {
            // The probe holds only the name, so the check relies on ResourceType equality by name.
            BootstrapServiceXmlBean.ResourceMetadata.ResourceType rType = new BootstrapServiceXmlBean.ResourceMetadata.ResourceType();
            rType.setName(serviceResourceType.getResourceTypeName());
            Assert.isTrue(newResourceTypeList.contains(rType), "Service Resource Type Deletion is not allowed");
        }
        
        boolean isNew;
        // Existing resource types are updated in place; only unknown names are built as new ones.
        for (BootstrapServiceXmlBean.ResourceMetadata.ResourceType resourceType : newResourceTypeList) {
            isNew = checkAndUpdateServiceResourceTypeFields(resourceType, service.getServiceResourceTypes(), service,
                    changeLogList);
            if (isNew) {
                logger.debug("added new resourceType.." + resourceType.getName());
                changeLogList.add(resourceType.getName() + " new resource type.");
                ServiceResourceType serviceResourceType = createServiceResourceType(resourceType, service);
                service.getServiceResourceTypes().add(serviceResourceType);
                
                // update the usage type to point at this resource type.
                for (ServiceResourceTypeGeneratedUsage serviceResourceTypeGeneratedUsage : serviceResourceType
                        .getServiceResourceGenerate()) {
                    // Links each generated usage of the new resource type to the usage types of
                    // the same name, which already include usage types added earlier in this
                    // upgrade.
                    checkServiceUsageTypeForNewGenUsage(serviceResourceTypeGeneratedUsage, service, serviceResourceType);
                }
            }
        }
        
    }
    
    /**
     * Returns true for an unknown resource type; otherwise updates its properties, groups,
     * ungrouped components, generated usages, component selector and editor in that order, and
     * returns false.
     */
    private boolean checkAndUpdateServiceResourceTypeFields(
            BootstrapServiceXmlBean.ResourceMetadata.ResourceType newResourceType,
            List<ServiceResourceType> serviceResourceTypes, Service service, List<String> changeLogList)
            throws Exception {
        ServiceResourceType serviceResourceType = findTargetResourceType(newResourceType.getName(), serviceResourceTypes);
        if (serviceResourceType == null) {
            return true;
        }
        
        // Properties are updated only when the descriptor has a properties element; without one,
        // stored properties stay as they are.
        if (newResourceType.getProperties() != null) {
            updateResourceTypeProperties(serviceResourceType, serviceResourceType.getServiceResourceTypeProperty(),
                    newResourceType.getProperties().getProperty(), changeLogList);
        }
        
        updateResourceTypeGroups(serviceResourceType, serviceResourceType.getServiceResourceGroups(), newResourceType,
                service, changeLogList);
        
        // Ungrouped components are reconciled only when the descriptor lists some;
        // updateResourceTypeGroups already covers the case of one stored group giving way to
        // top-level components.
        if (newResourceType.getComponent() != null && newResourceType.getComponent().size() > 0) { // component
            updateResourceTypeComponenetsWithoutGroup(serviceResourceType,
                    serviceResourceType.getServiceResourceGroupsComponents(), newResourceType, service, changeLogList);
        }
        // create UsageType mapping and check this field in per usage type
        updateResourceTypeGenerateUsage(serviceResourceType, serviceResourceType.getServiceResourceGenerate(),
                newResourceType, service, changeLogList);
        
        // update existing component selector and editor field changes
        updateResourceTypeComponentSelectorAndEditor(serviceResourceType,
                serviceResourceType.getServiceResourceGenerate(), newResourceType, service, changeLogList);
        
        return false;
        
    }
    
    /**
     * Overwrites the component selector when it differs and the editor when the descriptor has a
     * properties element with a different editor, logging each change.
     */
    private void updateResourceTypeComponentSelectorAndEditor(ServiceResourceType serviceResourceType,
            List<ServiceResourceTypeGeneratedUsage> serviceResourceGenerate,
            BootstrapServiceXmlBean.ResourceMetadata.ResourceType newResourceType, Service service,
            List<String> changeLogList) {
        if (!(StringUtils.equals(serviceResourceType.getComponentSelector(), newResourceType.getComponentSelector()))) {
            serviceResourceType.setComponentSelector(newResourceType.getComponentSelector());
            changeLogList.add("componentSelector for resource type " + serviceResourceType.getResourceTypeName()
                    + " updated.");
        }
        
        if ((newResourceType.getProperties() != null)
                && !(StringUtils.equals(serviceResourceType.getEditor(), newResourceType.getProperties().getEditor()))) {
            serviceResourceType.setEditor(newResourceType.getProperties().getEditor());
            changeLogList.add("editor for resource type " + serviceResourceType.getResourceTypeName() + " updated.");
        }
    }
    
    /**
     * Asserts that no generated usage was dropped, then creates the new ones and links each to the
     * same-named usage types before appending it.
     */
    private void updateResourceTypeGenerateUsage(ServiceResourceType serviceResourceType,
            List<ServiceResourceTypeGeneratedUsage> serviceResourceGenerate,
            BootstrapServiceXmlBean.ResourceMetadata.ResourceType newResourceType, Service service,
            List<String> changeLogList) {
        boolean isNew;
        // A missing or empty generates element counts as zero usages, so a stored type with one
        // generated usage fails the check.
        int newSize = 0;
        if (newResourceType.getGenerates() != null
                && (CollectionUtils.isNotEmpty(newResourceType.getGenerates().getUsage()))) {
            newSize = newResourceType.getGenerates().getUsage().size();
        }
        // verify there are not service resource type generate usage deletion
        int oldSize = serviceResourceGenerate.size();
        Assert.isTrue(oldSize <= newSize,
                "Deletion of Usage from Generate Type is not allowed. serviceResourceType="
                        + serviceResourceType.getResourceTypeName());
        
        // verify that new xml contains all old usages.
        List<String> usageList = newResourceType.getGenerates() != null ? newResourceType.getGenerates().getUsage()
                : new ArrayList<String>();
        for (ServiceResourceTypeGeneratedUsage serviceResourceTypeGeneratedUsage : serviceResourceGenerate) {
            Assert.isTrue(usageList.contains(serviceResourceTypeGeneratedUsage.getUsageTypeName()),
                    "Deletion of Usage from Generate Type is not allowed. serviceResourceType="
                            + serviceResourceType.getResourceTypeName());
        }
        
        ServiceResourceTypeGeneratedUsage newGeneratedUsage;
        for (String usage : usageList) {
            isNew = isNewUsage(usage, serviceResourceGenerate);
            if (isNew) {
                logger.debug("added new usage.." + usage + "..." + " in service resource type "
                        + serviceResourceType.getResourceTypeName());
                changeLogList.add("added new usage.." + usage + "..." + " in service resource type "
                        + serviceResourceType.getResourceTypeName());
                // The link to usage types is made before the new usage joins the resource type's
                // list.
                newGeneratedUsage = createServiceResourceGenerate(usage, serviceResourceType);
                
                // point the serviceusageType at this new ServiceResourceTypeGeneratedUsage.
                checkServiceUsageTypeForNewGenUsage(newGeneratedUsage, service, serviceResourceType);
                serviceResourceGenerate.add(newGeneratedUsage);
            }
        }
    }
    
    /**
     * Links the generated usage with the service usage type of the same name.
     * 
     * @param newGeneratedUsage
     * @param service
     * @param serviceResourceType
     */
    private void checkServiceUsageTypeForNewGenUsage(ServiceResourceTypeGeneratedUsage newGeneratedUsage,
            Service service, ServiceResourceType serviceResourceType) {
        // No early exit: every usage type with a matching name is linked to the generated usage.
        for (ServiceUsageType serviceUsageType : service.getServiceUsageTypes()) {
            if (serviceUsageType.getUsageTypeName().equals(newGeneratedUsage.getUsageTypeName())) {
                newGeneratedUsage.setServiceUsageType(serviceUsageType);
                serviceUsageType.addServiceResourceTypeGeneratedUsage(newGeneratedUsage);
            }
        }
    }
    
    /**
     * A usage is new when no stored generated usage has the same name.
     */
    private boolean isNewUsage(String usage, List<ServiceResourceTypeGeneratedUsage> serviceResourceGenerate) {
        boolean newUsage = true;
        for (ServiceResourceTypeGeneratedUsage serviceResourceTypeGeneratedUsage : serviceResourceGenerate) {
            if (StringUtils.equals(usage, serviceResourceTypeGeneratedUsage.getUsageTypeName())) {
                newUsage = false;
                break;
            }
        }
        return newUsage;
    }
    
    /**
     * Checks group deletions and adds new groups, with one exception: when exactly one group is
     * stored and the descriptor lists none, only the component count is compared against the
     * descriptor's top-level components.
     */
    private void updateResourceTypeGroups(ServiceResourceType serviceResourceType,
            List<ServiceResourceTypeGroup> oldServiceResourceGroups,
            BootstrapServiceXmlBean.ResourceMetadata.ResourceType newResourceType, Service service,
            List<String> changeLogList) {
        int newSize = newResourceType.getGroup().size();
        int oldSize = oldServiceResourceGroups.size();
        boolean newGroup;
        // For example one stored group of 3 components and a descriptor with no groups and 4
        // top-level components passes; with 2 top-level components it fails.
        if (oldSize == 1 && oldSize > newSize) {
            int oldSizeComponent = oldServiceResourceGroups.get(0).getServiceResourceGroupComponents().size();
            int newSizeComponent = newResourceType.getComponent().size();
            // verify that no component deletion takes place.
            Assert.isTrue(oldSizeComponent <= newSizeComponent,
                    "Deletion of Components from Service Resource Type is not allowed."
                            + serviceResourceType.getResourceTypeName());
            
        }
        else {
            Assert.isTrue(oldSize <= newSize,
                    "Deletion of Groups from Service Resource Type is not allowed."
                            + serviceResourceType.getResourceTypeName());
            
            // The probe holds only the group name, so the check relies on Group equality by name.
            List<BootstrapServiceXmlBean.ResourceMetadata.ResourceType.Group> newGroupList = newResourceType.getGroup();
            for (ServiceResourceTypeGroup serviceResourceTypeGroup : oldServiceResourceGroups) {
                BootstrapServiceXmlBean.ResourceMetadata.ResourceType.Group grp = new BootstrapServiceXmlBean.ResourceMetadata.ResourceType.Group();
                grp.setName(serviceResourceTypeGroup.getGroupName());
                Assert.isTrue(newGroupList.contains(grp),
                        "Deletion of Groups from Service Resource Type is not allowed.");
                
            }
            
            ServiceResourceTypeGroup newServiceResourceTypeGroup;
            for (BootstrapServiceXmlBean.ResourceMetadata.ResourceType.Group group : newGroupList) {
                // Existing groups get their new components inside checkandUpdateResourceTypeGroup;
                // only unknown groups are built whole.
                newGroup = checkandUpdateResourceTypeGroup(group, oldServiceResourceGroups, service, changeLogList);
                if (newGroup) {
                    logger.debug("added new group.." + group.getName() + "..." + " in service resource type "
                            + serviceResourceType.getResourceTypeName());
                    changeLogList.add("added new group.." + group.getName() + "..." + " in service resource type "
                            + serviceResourceType.getResourceTypeName());
                    newServiceResourceTypeGroup = createServiceResourceTypeGrp(group, serviceResourceType,
                            service);
                    oldServiceResourceGroups.add(newServiceResourceTypeGroup);
                }
            }
            
        }
    }
    
    /**
     * Asserts that every stored ungrouped component is still listed, then appends the new ones
     * with no group.
     */
    private void updateResourceTypeComponenetsWithoutGroup(ServiceResourceType serviceResourceType,
            List<ServiceResourceTypeGroupComponent> oldServiceResourceComponents,
            BootstrapServiceXmlBean.ResourceMetadata.ResourceType newResourceType, Service service,
            List<String> changeLogList) {
        int newSize = newResourceType.getComponent().size();
        int oldSize = oldServiceResourceComponents.size();
        
        // verify that no component deletion take place.
        Assert.isTrue(oldSize <= newSize,
                "Deletion of Componenets from Service Resource Type is not allowed."
                        + serviceResourceType.getResourceTypeName());
        for (ServiceResourceTypeGroupComponent serviceResourceTypeGroupComponent : oldServiceResourceComponents) {
            // The probe holds only the component name, so the check relies on Component equality
            // by name.
            BootstrapServiceXmlBean.ResourceMetadata.ResourceType.Group.Component comp = new BootstrapServiceXmlBean.ResourceMetadata.ResourceType.Group.Component();
            comp.setName(serviceResourceTypeGroupComponent.getResourceComponentName());
            Assert.isTrue(newResourceType.getComponent().contains(comp),
                    "Deletion of Components from Resource Type is not allowed.Resource Type="
                            + serviceResourceType.getResourceTypeName());
        }
        
        boolean newComponent;
        for (BootstrapServiceXmlBean.ResourceMetadata.ResourceType.Group.Component component : newResourceType
                .getComponent()) {
            newComponent = isNewComponent(component.getName(), oldServiceResourceComponents);
            if (newComponent) {
                logger.debug("added new component.." + component.getName() + " in service resource type "
                        + serviceResourceType.getResourceTypeName());
                changeLogList.add("added new component.." + component.getName() + " in service resource type "
                        + serviceResourceType.getResourceTypeName());
                // New components are appended straight into the stored list, which is then set
                // back on the resource type.
                createNewComponent(component, service, oldServiceResourceComponents, null, serviceResourceType);
            }
            serviceResourceType.setServiceResourceGroupsComponents(oldServiceResourceComponents);
        }
        
    }
    
    /**
     * Returns true for an unknown group name; otherwise asserts no component was removed from the
     * group and appends the new components to it, returning false.
     */
    private boolean checkandUpdateResourceTypeGroup(BootstrapServiceXmlBean.ResourceMetadata.ResourceType.Group group,
            List<ServiceResourceTypeGroup> oldServiceResourceGroups, Service service, List<String> changeLogList) {
        ServiceResourceTypeGroup targetServiceResourceTypeGroup = findTargetServiceResourceTypeGroup(group.getName(),
                oldServiceResourceGroups);
        if (targetServiceResourceTypeGroup == null) {
            return true;
        }
        List<ServiceResourceTypeGroupComponent> serviceResourceTypeGroupComponentList = targetServiceResourceTypeGroup
                .getServiceResourceGroupComponents();
        // For example a stored group of 2 components fails when the descriptor's group lists only
        // 1.
        int newSize = group.getComponent().size();
        int oldSize = serviceResourceTypeGroupComponentList.size();
        // verify no component deletion take place.
        Assert.isTrue(oldSize <= newSize, "Deletion of Components from Groups is not allowed.Group="
                + targetServiceResourceTypeGroup.getGroupName() + " in service resource type "
                + targetServiceResourceTypeGroup.getServiceResourceType().getResourceTypeName());
        
        for (ServiceResourceTypeGroupComponent serviceResourceTypeGroupComponent : serviceResourceTypeGroupComponentList) {
            BootstrapServiceXmlBean.ResourceMetadata.ResourceType.Group.Component comp = new BootstrapServiceXmlBean.ResourceMetadata.ResourceType.Group.Component();
            comp.setName(serviceResourceTypeGroupComponent.getResourceComponentName());
            Assert.isTrue(group.getComponent().contains(comp),
                    "Deletion of Components from Groups is not allowed.Group="
                            + targetServiceResourceTypeGroup.getGroupName() + " in service resource type "
                            + targetServiceResourceTypeGroup.getServiceResourceType().getResourceTypeName());
        }
        
        // updating the list to include new components in the group.
        boolean newComponent;
        for (BootstrapServiceXmlBean.ResourceMetadata.ResourceType.Group.Component component : group.getComponent()) {
            newComponent = isNewComponent(component.getName(), serviceResourceTypeGroupComponentList);
            if (newComponent) {
                logger.debug("added new component.." + component.getName() + "... into group "
                        + targetServiceResourceTypeGroup.getGroupName() + " in service resource type "
                        + targetServiceResourceTypeGroup.getServiceResourceType().getResourceTypeName());
                changeLogList.add("added new component.." + component.getName() + "... into group "
                        + targetServiceResourceTypeGroup.getGroupName() + " in service resource type "
                        + targetServiceResourceTypeGroup.getServiceResourceType().getResourceTypeName());
                // New components point at the stored group and its resource type.
                createNewComponent(component, service, serviceResourceTypeGroupComponentList,
                        targetServiceResourceTypeGroup, targetServiceResourceTypeGroup.getServiceResourceType());
            }
        }
        
        return false;
        
    }
    
    /**
     * A component is new when no component in the list has the same name.
     */
    private boolean isNewComponent(String name, List<ServiceResourceTypeGroupComponent> serviceResourceGroupComponents) {
        boolean newComp = true;
        for (ServiceResourceTypeGroupComponent serviceResourceTypeGroupComponent : serviceResourceGroupComponents) {
            if (StringUtils.equals(name, serviceResourceTypeGroupComponent.getResourceComponentName())) {
                newComp = false;
                break;
            }
        }
        return newComp;
    }
    
    private ServiceResourceTypeGroup findTargetServiceResourceTypeGroup(String groupName,
            List<ServiceResourceTypeGroup> oldServiceResourceGroups) {
        ServiceResourceTypeGroup targetServiceResourceTypeGroup = null;
        // No early exit, so with duplicate names the last matching group is returned.
        for (ServiceResourceTypeGroup serviceResourceTypeGroup : oldServiceResourceGroups) {
            if (StringUtils.equals(groupName, serviceResourceTypeGroup.getGroupName())) {
                targetServiceResourceTypeGroup = serviceResourceTypeGroup;
            }
        }
        return targetServiceResourceTypeGroup;
    }
    
    /**
     * Unlike the group lookup, this one returns the first matching resource type.
     */
    private ServiceResourceType findTargetResourceType(String name, List<ServiceResourceType> serviceResourceTypes) {
        ServiceResourceType targetResourceType = null;
        for (ServiceResourceType serviceResourceType : serviceResourceTypes) {
            if (StringUtils.equals(serviceResourceType.getResourceTypeName(), name)) {
                targetResourceType = serviceResourceType;
                break;
            }
        }
        return targetResourceType;
    }
    
    /**
     * Reconciles resource type properties: stored properties missing from the descriptor are
     * removed at once, type changes and required false-to-true changes are rejected, changed
     * normalised validations are stored, and new properties are appended provided they are not
     * required.
     */
    private void updateResourceTypeProperties(ServiceResourceType serviceResourceType,
            List<ServiceResourceTypeProperty> serviceResourceTypePropertyList,
            List<BootstrapServiceXmlBean.ResourceMetadata.ResourceType.Properties.Property> newPropertyList,
            List<String> changeLogList) throws Exception {
        // Collects probes for the properties that survive, used after the loop to tell which
        // descriptor properties are new.
        List<BootstrapServiceXmlBean.ResourceMetadata.ResourceType.Properties.Property> existingPropertyList = new ArrayList<BootstrapServiceXmlBean.ResourceMetadata.ResourceType.Properties.Property>();
        Iterator<ServiceResourceTypeProperty> iterator = serviceResourceTypePropertyList.iterator();
        while (iterator.hasNext()) {
            ServiceResourceTypeProperty serTypeProperty = iterator.next();
            BootstrapServiceXmlBean.ResourceMetadata.ResourceType.Properties.Property currentProperty = new BootstrapServiceXmlBean.ResourceMetadata.ResourceType.Properties.Property();
            if ("{\"required\":false}".equals(serTypeProperty.getValidation())) {
                System.out.println("name:" + currentProperty.getId() + " serTypePropertyId:" + serTypeProperty.getId());
            }
            currentProperty.setId(serTypeProperty.getName());
            
            // The probe holds only the id, so indexOf relies on Property equality by id.
            int index = newPropertyList.indexOf(currentProperty);
            if (index == -1) {
                logger.debug(currentProperty.getId() + ".. updateResourceTypeProperties not found so remove.");
                changeLogList.add(currentProperty.getId() + " removed from "+serviceResourceType.getResourceTypeName());
                // The removal goes through the iterator, so the stored list shrinks during the
                // loop without a concurrent modification error.
                iterator.remove();
                continue;
            }
            BootstrapServiceXmlBean.ResourceMetadata.ResourceType.Properties.Property newProperty = newPropertyList
                    .get(index);
            Assert.isTrue(StringUtils.equals(newProperty.getType(), serTypeProperty.getType()),
                    (currentProperty.getId() + "=Property type changing not allowed"));
            
            // Only a stored validation containing required:false is tested; a stored validation
            // with no required key skips the check.
            if (StringUtils.contains(serTypeProperty.getValidation(), REQUIRED_FALSE_JSON_VALIDATION_PATTERN)) {
                if (StringUtils.contains(newProperty.getValidation(), REQUIRED_TRUE_JSON_VALIDATION_PATTERN)) {
                    logger.debug(currentProperty.getId() + " validation changed from required false to true");
                }
                Assert.isTrue(
                        !StringUtils.contains(newProperty.getValidation(), REQUIRED_TRUE_JSON_VALIDATION_PATTERN),
                        (currentProperty.getId() + "=Service Resource Type Property: vaidation changed from required false to true"));
            }
            
            // The descriptor's validation is normalised before comparing, so only a real
            // difference after normalisation is recorded.
            String newValidationJsonString = validationJsonPreprocessor(newProperty.getType(), newProperty
                    .getValidation());
            
            if (!StringUtils.equals(serTypeProperty.getValidation(), newValidationJsonString)) {
                logger.debug(newProperty.getId() + "::updateResourceTypeProperties...existingValidation="
                        + serTypeProperty.getValidation());
                logger.debug(newProperty.getId() + "::updateResourceTypeProperties...newValidation="
                        + newValidationJsonString);
                changeLogList.add(newProperty.getId() + "validation changed. old = "
                        + serTypeProperty.getValidation() + ". new="
                        + newValidationJsonString);
                serTypeProperty.setValidation(newValidationJsonString);
            }
            existingPropertyList.add(currentProperty);
        }
        
        // A descriptor property is new when no surviving stored property has its id.
        for (BootstrapServiceXmlBean.ResourceMetadata.ResourceType.Properties.Property property : newPropertyList) {
            if (!existingPropertyList.contains(property)) {
                Assert.isTrue(!StringUtils.contains(property.getValidation(), REQUIRED_TRUE_JSON_VALIDATION_PATTERN),
                        property.getId() + "=Service Resource Type Property: cannot be required field");
                logger.debug(property.getId() + "...updateResourceTypeProperties......new propery add to the list");
                ServiceResourceTypeProperty newServiceResourceTypeProperty = createServiceResourceTypeProperty(property,
                        serviceResourceType);
                changeLogList.add(property.getId() + " new property added");
                serviceResourceTypePropertyList.add(newServiceResourceTypeProperty);
            }
        }
        
    }
    
    /**
     * Reconciles service configuration metadata: missing properties are queued by id for
     * postUpdateProcess, type changes are rejected, required false-to-true is allowed only when
     * every instance already holds a non-blank value, validations and defaults are refreshed, and
     * new non-required properties are added with a value in every existing instance.
     */
    private void checkAndUpdateServiceConfigurationMetadata(
            Set<ServiceConfigurationMetadata> serviceConfigurationMetadata,
            List<BootstrapServiceXmlBean.Bootstrap.Configuration.Property> newPropertyList, Service service,
            List<String> changeLogList, List<Long> removedConfigPropertyId) throws Exception {
        List<BootstrapServiceXmlBean.Bootstrap.Configuration.Property> existingPropertyList = new ArrayList<BootstrapServiceXmlBean.Bootstrap.Configuration.Property>();
        Iterator<ServiceConfigurationMetadata> iterator = serviceConfigurationMetadata.iterator();
        
        while (iterator.hasNext()) {
            ServiceConfigurationMetadata serMetadata = iterator.next();
            BootstrapServiceXmlBean.Bootstrap.Configuration.Property currentProperty = new BootstrapServiceXmlBean.Bootstrap.Configuration.Property();
            currentProperty.setId(serMetadata.getName());
            
            // The probe holds only the id, so indexOf relies on Property equality by id.
            int index = newPropertyList.indexOf(currentProperty);
            if (index == -1) {
                logger.debug(currentProperty.getId() + ".. not found so remove.");
                changeLogList.add(currentProperty.getId() + " removed.");
                // The metadata stays in the set for now; postUpdateProcess removes it together
                // with every instance value that references it.
                removedConfigPropertyId.add(serMetadata.getId());
                continue;
            }
            BootstrapServiceXmlBean.Bootstrap.Configuration.Property newProperty = newPropertyList.get(index);
            Assert.isTrue(StringUtils.equals(newProperty.getType(), serMetadata.getType()),
                    (currentProperty.getId() + "=Property type changing not allowed"));
            
            // For example stored {"required":false} changed to {"required":true} passes only when
            // each instance has a non-blank value for the property.
            if (StringUtils.contains(serMetadata.getValidation(), REQUIRED_FALSE_JSON_VALIDATION_PATTERN)) {
                boolean hasValue = true;
                if (StringUtils.contains(newProperty.getValidation(), REQUIRED_TRUE_JSON_VALIDATION_PATTERN)) {
                    // validation from required_false to required_true.
                    changeLogList.add(currentProperty.getId() + " validation changed from required false to true");
                    // check if any existing service instances have values or not
                    hasValue = checkIfExistingServiceInstaceHasValue(serMetadata, service);
                    
                }
                Assert.isTrue(
                        hasValue,
                        (currentProperty.getId() + "=Service Configuration Property: vaidation changed from required false to true"));
            }
            
            // Compared after normalisation, so only a real difference is recorded.
            String newValidationJsonString = validationJsonPreprocessor(newProperty.getType(), newProperty
                    .getValidation());
            
            if (!StringUtils.equals(serMetadata.getValidation(), newValidationJsonString)) {
                logger.debug(newProperty.getId() + "::existingValidation=" + serMetadata.getValidation());
                logger.debug(newProperty.getId() + "::newValidation=" + newValidationJsonString);
                changeLogList.add(newProperty.getId() + "validation changed. old = "
                        + serMetadata.getValidation() + ". new="
                        + newValidationJsonString);
                serMetadata.setValidation(newValidationJsonString);
            }
            
            // A differing default is replaced and logged, for example a default "10" becoming
            // "20".
            if (!StringUtils.equals(newProperty.getDefaultVal(), (serMetadata.getDefaultVal()))) {
                serMetadata.setDefaultVal(newProperty.getDefaultVal());
                changeLogList.add("Default value for " +serMetadata.getName() + " is updated" );
                
            }
            
            existingPropertyList.add(currentProperty);
            
            if (!StringUtils.equals(newProperty.getDefaultVal(), (serMetadata.getDefaultVal()))) {
                serMetadata.setDefaultVal(newProperty.getDefaultVal());
                changeLogList.add("Default value for " +serMetadata.getName() + " is updated" );
                
            }
        }
        
        // The set still contains metadata queued for removal, so with five stored entries, one of
        // them queued, the first new property gets order 5.
        int propertyOrder =  serviceConfigurationMetadata.size();
        for (BootstrapServiceXmlBean.Bootstrap.Configuration.Property property : newPropertyList) {
            if (!existingPropertyList.contains(property)) {
                // A newly added property cannot be required, because existing instances would have
                // no value for it.
                Assert.isTrue(!StringUtils.contains(property.getValidation(), REQUIRED_TRUE_JSON_VALIDATION_PATTERN),
                        property.getId() + "=Service Configuration Property: cannot be required field");
                logger.debug(property.getId() + "...new propery add to the list");
                changeLogList.add(property.getId() + " new property added");
                
                ServiceConfigurationMetadata metadata = new ServiceConfigurationMetadata();
                createServiceConfigurationMetaData(metadata, property);
                
                metadata.setService(service);
                metadata.setPropertyOrder(propertyOrder++);
                serviceConfigurationMetadata.add(metadata);
                ServiceInstanceConfig instanceConfiguration = null;
                // Each existing instance gets a value for the new property, set to its default or
                // to an empty string.
                for (ServiceInstance serviceInstance : service.getServiceInstances()) {
                    instanceConfiguration = createServiceInstanceConfig(service, metadata, serviceInstance);
                    serviceInstance.getServiceInstanceConfig().add(instanceConfiguration);
                }
                
            }
        }
        
    }
    
    /**
     * Builds an account-control value for one instance and account type, defaulting to "-1" when
     * the metadata has no default.
     */
    private ServiceInstanceConfig createServiceInstanceConfigForAccountControls(Service service,
            BaseServiceConfigurationMetadata configurationMetadata, ServiceInstance instance,
            ServiceInstanceConfigurer serviceInstanceConfigurer) {
        ServiceInstanceConfig instanceConfiguration;
        instanceConfiguration = new ServiceInstanceConfig();
        instanceConfiguration.setService(service);
        instanceConfiguration.setServiceConfigMetadata(configurationMetadata);
        instanceConfiguration.setServiceInstance(instance);
        instanceConfiguration.setName(configurationMetadata.getName());
        instanceConfiguration.setValue(configurationMetadata.getDefaultVal() == null ? "-1"
                : configurationMetadata.getDefaultVal());
        instanceConfiguration.setServiceInstanceConfigurer(serviceInstanceConfigurer);
        return instanceConfiguration;
    }

    /**
     * Builds a service-level instance value for the metadata, defaulting to an empty string; the
     * service is the configurer unless the caller replaces it, as channel settings do.
     */
    private ServiceInstanceConfig createServiceInstanceConfig(Service service,
            BaseServiceConfigurationMetadata configurationMetadata, ServiceInstance instance) {
        ServiceInstanceConfig instanceConfiguration;
        instanceConfiguration = new ServiceInstanceConfig();      
        instanceConfiguration.setService(service);
        instanceConfiguration.setServiceConfigMetadata(configurationMetadata);
        instanceConfiguration.setServiceInstance(instance);
        instanceConfiguration.setName(configurationMetadata.getName());
        instanceConfiguration.setValue(configurationMetadata.getDefaultVal() == null ? ""
                : configurationMetadata.getDefaultVal());
        instanceConfiguration.setServiceInstanceConfigurer(service);
        return instanceConfiguration;
    }

    /**
     * Perform all post update processing steps.
     * 
     * @param currentInstalledService
     * @param removedConfigPropertyId
     * @param bootstrap
     * @param bootstrapServiceXml
     * @param currentAccConfigSize
     * @throws Exception
     */
    private void postUpdateProcess(Service currentInstalledService, List<Long> removedConfigPropertyId,
            BootstrapServiceXmlBean.Bootstrap bootstrap, BootstrapServiceXmlBean bootstrapServiceXml,
            int currentAccConfigSize) throws Exception {
        // Runs only when the upgrade queued removals; it reloads the merged service and deletes
        // every instance value referencing a removed id before deleting the metadata itself.
        if (CollectionUtils.isNotEmpty(removedConfigPropertyId)) {
            // this will remove the instance config deleted in the config metadata.
            Service updatedService = serviceDAO.find(currentInstalledService.getId());
            // Instance values go first, since they reference the metadata being removed.
            for (ServiceInstance serviceInstance : updatedService.getServiceInstances()) {
                for (Long removeId : removedConfigPropertyId) {
                    // removing instance config
                    Iterator<ServiceInstanceConfig> serviceInstanceConfigIterator = serviceInstance
                            .getServiceInstanceConfig().iterator();
                    while (serviceInstanceConfigIterator.hasNext()) {
                        
                        if (serviceInstanceConfigIterator.next().getServiceConfigMetadata().getId().equals(removeId)) {
                            logger.debug(removeId + "...removing property from service instance config..");
                            serviceInstanceConfigIterator.remove();
                        }
                    }
                    
                }
            }
            // Queued ids come from several checkers, so each one is looked up in the
            // configuration, account configuration and account control sets in turn.
            for (Long removeId : removedConfigPropertyId) {
                // removing config props
                Iterator<ServiceConfigurationMetadata> iterator = updatedService
                        .getServiceConfigurationMetadata().iterator();
                while (iterator.hasNext()) {
                    ServiceConfigurationMetadata serMetadata = iterator.next();
                    if (removeId.equals(serMetadata.getId())) {
                        logger.debug(removeId + "...removing property from service config..");
                        iterator.remove();
                    }
                }
            }
            /*Account config removal*/
            Iterator<AccountConfigurationServiceConfigMetadata> iterator = updatedService
                    .getAccountConfigServiceConfigMetadata().iterator();
            while (iterator.hasNext()) {
                AccountConfigurationServiceConfigMetadata serMetadata = iterator.next();
                for (Long removeId : removedConfigPropertyId) {
                    if (removeId.equals(serMetadata.getId())) {
                        logger.debug(removeId + "...removing property Account Config from service config..");
                        iterator.remove();
                    }
                }
            }
            
            /*Account/User Control removal*/
            Iterator<AccountControlServiceConfigMetadata> iterator1 = updatedService
                    .getAccountControlServiceConfigMetadata().iterator();
            while (iterator1.hasNext()) {
                AccountControlServiceConfigMetadata serMetadata = iterator1.next();
                for (Long removeId : removedConfigPropertyId) {
                    if (removeId.equals(serMetadata.getId())) {
                        logger.debug(removeId + "...removing property Account/User Control from service config..");
                        iterator1.remove();
                    }
                }
            }            
        }
        // The editor configuration is written when the service had no account configuration before
        // the upgrade, or when it had some but no stored configuration records.
        if (currentAccConfigSize == 0) {
            postProcessServiceDefinition(bootstrap, bootstrapServiceXml, currentInstalledService);
        } else {
            // Finding any existing record for the service counts as the editor already being
            // stored.
            List<ServiceConfiguration> serviceConfigurations = configurerService.findByConfigurer(currentInstalledService);
            if(CollectionUtils.isEmpty(serviceConfigurations)){
                postProcessServiceDefinition(bootstrap, bootstrapServiceXml, currentInstalledService);
            }
        }
        
    }

    /**
     * Returns false as soon as any instance's value for the metadata is blank, and true otherwise,
     * including when the service has no instances.
     */
    private boolean checkIfExistingServiceInstaceHasValue(BaseServiceConfigurationMetadata serMetadata, Service service) {
        boolean hasValue = true;
        for (ServiceInstance serviceInstance : service.getServiceInstances()) {
            for (ServiceInstanceConfig serviceInstanceConfig : serviceInstance.getServiceInstanceConfig()) {
                if (!serviceInstanceConfig.getServiceConfigMetadata().getId().equals(serMetadata.getId())) {
                    continue;
                }
                Long id = serviceInstanceConfig.getId();
                String value = serviceInstanceConfig.getValue();
                logger.debug(id + "...value..." + value);
                // isBlank also rejects whitespace-only values such as "  ".
                if (StringUtils.isBlank(serviceInstanceConfig.getValue())) {
                    hasValue = false;
                    break;
                }
            }
            if (!hasValue) {
                break;
            }
        }
        return hasValue;
    }
    
    /**
     * Exposes the shared context, which stays null until postInitialize has run.
     */
    @Override
    public JAXBContext getJc() {
        return jc;
    }
    
    @Override
    public BaseConnector getOSSServiceInstance(String instanceUUID) {
        BaseConnector service = null;
        if(StringUtils.isNotBlank(instanceUUID)) {
            ServiceInstance serviceInstance = serviceInstanceDAO.getServiceInstance(instanceUUID);
            // the map is empty when no OSS connector is enabled.
            if(serviceInstance != null && !ossTypeServiceInstanceMap.isEmpty()) {
                BaseConnector baseConnector = ossTypeServiceInstanceMap.get(serviceInstance.getCategory());
                // only return the connector enabled for this very instance
                if(baseConnector != null && instanceUUID.equals(baseConnector.getServiceInstanceUUID())){
                    service = ossTypeServiceInstanceMap.get(serviceInstance.getCategory());
                }
            }
        }
        return service;
    }

    /**
     * Create channel setting meta data
     * 
     * @param serviceXmlBean
     * @param service
     * @throws Exception
     */
    private void populateChannelSettings(BootstrapServiceXmlBean serviceXmlBean, Service service) throws Exception {
        // Channel setting metadata is appended to the service's existing set in descriptor order,
        // with orders counting from 0.
        BootstrapServiceXmlBean.ChannelSettings channelSettings = serviceXmlBean.getChannelSettings();
        if (channelSettings != null && CollectionUtils.isNotEmpty(channelSettings.getProperty())) {
            int propertyOrder = 0;
            for (BootstrapServiceXmlBean.ChannelSettings.Property channelSettingProperty : channelSettings.getProperty()) {
                ChannelSettingServiceConfigMetadata channelSettingServiceConfigMetadata = createChannelSettingServiceConfigMetadata(
                        service, channelSettingProperty);
                channelSettingServiceConfigMetadata.setPropertyOrder(propertyOrder++);
                service.getChannelSettingServiceConfigMetadata().add(channelSettingServiceConfigMetadata);
            }
        }
    }
    
    /**
     * Builds channel setting metadata, using the normalised validation and the descriptor's
     * reconfigurable, encrypted and default values.
     */
    private ChannelSettingServiceConfigMetadata createChannelSettingServiceConfigMetadata(Service service,
            BootstrapServiceXmlBean.ChannelSettings.Property channelSettingProperty) throws Exception {
        String validationJson = validationJsonPreprocessor(channelSettingProperty.getType(), channelSettingProperty
                .getValidation());
        ChannelSettingServiceConfigMetadata channelSettingServiceConfigMetadata = new ChannelSettingServiceConfigMetadata(
                service, channelSettingProperty.isReconfigurable(), channelSettingProperty.getId(),
                channelSettingProperty.getType(), validationJson, channelSettingProperty.isEncrypted(),
                channelSettingProperty.getDefault());
        return channelSettingServiceConfigMetadata;
    }
    
    /**
     * Same fields as in populateAccountControlServiceConfigurationMetaData except the property
     * order, which the caller assigns.
     */
    private AccountControlServiceConfigMetadata createAccountControlsServiceConfigMetadata(Service service,
            BootstrapServiceXmlBean.AccountControls.Property accountControlsProperty) throws Exception {
        AccountControlServiceConfigMetadata accountControlsServiceConfigMetadata = new AccountControlServiceConfigMetadata();
        accountControlsServiceConfigMetadata.setName(accountControlsProperty.getId());
        accountControlsServiceConfigMetadata.setService(service);
        accountControlsServiceConfigMetadata.setType(accountControlsProperty.getType());
        accountControlsServiceConfigMetadata.setValidation(validationJsonPreprocessor(accountControlsProperty.getType(),
                accountControlsProperty.getValidation()));
        accountControlsServiceConfigMetadata.setIsEncrypted(Boolean.FALSE);
        accountControlsServiceConfigMetadata.setUnique(Boolean.valueOf(accountControlsProperty.getUnique()));
        return accountControlsServiceConfigMetadata;
    }
    /**
     * Looks up services by name only, as validateServiceXml does to block a name clash under
     * another adapter reference.
     */
    @Override
    public List<Service> getServiceByServiceName(String serviceName) {
        return serviceDAO.getServiceByServiceName(serviceName);
    }
    
    /**
     * Reconciles account controls: missing ones are queued for removal, type changes are rejected,
     * required false-to-true needs non-blank instance values, validations are refreshed, and new
     * controls get a value for each account type in the instances that already hold values for
     * that type.
     */
    private void checkAndUpdateAccountControlsSettings(
            Set<AccountControlServiceConfigMetadata> oldAccountControlsServiceConfigMetadatas,
            BootstrapServiceXmlBean.AccountControls accountsControls, Service service, List<String> changeLogList,
            List<Long> removedConfigPropertyId) throws Exception {
        List<BootstrapServiceXmlBean.AccountControls.Property> existingPropertyList = new ArrayList<BootstrapServiceXmlBean.AccountControls.Property>();
        List<BootstrapServiceXmlBean.AccountControls.Property> newPropertyList = accountsControls.getProperty();
        Iterator<AccountControlServiceConfigMetadata> iterator = oldAccountControlsServiceConfigMetadatas.iterator();
        while (iterator.hasNext()) {
            AccountControlServiceConfigMetadata accountControlServiceConfigMetadata = iterator.next();
            BootstrapServiceXmlBean.AccountControls.Property currentProperty = new BootstrapServiceXmlBean.AccountControls.Property();
            currentProperty.setId(accountControlServiceConfigMetadata.getName());
            // The probe holds only the id, so indexOf relies on Property equality by id.
            int index = newPropertyList.indexOf(currentProperty);
            if (index == -1) {
                logger.debug(currentProperty.getId() + ".. not found so remove.");
                changeLogList.add(currentProperty.getId() + " removed.");
                removedConfigPropertyId.add(accountControlServiceConfigMetadata.getId());
                continue;
            }
            BootstrapServiceXmlBean.AccountControls.Property newProperty = newPropertyList.get(index);
            Assert.isTrue(StringUtils.equals(newProperty.getType(), accountControlServiceConfigMetadata.getType()),
                    (currentProperty.getId() + "=Property type changing not allowed"));
            if (StringUtils.contains(accountControlServiceConfigMetadata.getValidation(),
                    REQUIRED_FALSE_JSON_VALIDATION_PATTERN)) {
                boolean hasValue = true;
                if (StringUtils.contains(newProperty.getValidation(), REQUIRED_TRUE_JSON_VALIDATION_PATTERN)) {
                    // validation from required_false to required_true.
                    changeLogList.add(currentProperty.getId() + " validation changed from required false to true");
                    hasValue = checkIfExistingServiceInstaceHasValue(accountControlServiceConfigMetadata, service);
                }
                Assert.isTrue(
                        hasValue,
                        (currentProperty.getId() + "Account Control Configuration Property: vaidation changed from required false to true"));
            }
            String newValidationJsonString = validationJsonPreprocessor(newProperty.getType(),
                    newProperty.getValidation());
            if (!StringUtils.equals(accountControlServiceConfigMetadata.getValidation(), newValidationJsonString)) {
                logger.debug(newProperty.getId() + "::existingValidation="
                        + accountControlServiceConfigMetadata.getValidation());
                logger.debug(newProperty.getId() + "::newValidation=" + newValidationJsonString);
                changeLogList.add(newProperty.getId() + "validation changed. old = "
                        + accountControlServiceConfigMetadata.getValidation() + ". new="
                        + newValidationJsonString);
                accountControlServiceConfigMetadata.setValidation(newValidationJsonString);
            }
            existingPropertyList.add(currentProperty);
        }
        // New orders continue from the current set size, which still includes controls queued for
        // removal.
        int propertyOrder = oldAccountControlsServiceConfigMetadatas.size();
        // Instance values for new controls are created only when the service already had account
        // controls; a service getting its first controls receives none here.
        boolean containsExistingAccountControlProperties = propertyOrder != 0;
        for (BootstrapServiceXmlBean.AccountControls.Property accountControlsProperty : newPropertyList) {
            if (!existingPropertyList.contains(accountControlsProperty)) {
                logger.debug(accountControlsProperty.getId() + "...new propery add to the list");
                changeLogList.add(accountControlsProperty.getId() + " new property added");
                AccountControlServiceConfigMetadata newAccountControlsServiceConfigMetadata = createAccountControlsServiceConfigMetadata(
                        service, accountControlsProperty);
                newAccountControlsServiceConfigMetadata.setPropertyOrder(propertyOrder++);
                oldAccountControlsServiceConfigMetadatas.add(newAccountControlsServiceConfigMetadata);
                // Account types are read once per new control.
                List<AccountType> accountTypes = accountTypeDAO.getAllAccountTypes();
                if (containsExistingAccountControlProperties) {
                    for (ServiceInstance serviceInstance : service.getServiceInstances()) {
                        createNewAccountControls(service, newAccountControlsServiceConfigMetadata, accountTypes,
                                serviceInstance);
                    }
                }
            }
        }
        
    }
    
    /**
     * For each account type, the instance gets one new value for the control when it already holds
     * at least one value configured by that account type; other account types are skipped for this
     * instance.
     */
    private void createNewAccountControls(Service service,
            AccountControlServiceConfigMetadata newAccountControlsServiceConfigMetadata,
            List<AccountType> accountTypes, ServiceInstance serviceInstance) {
        Set<ServiceInstanceConfig> exisitingServiceInstancesConfig = serviceInstance.getServiceInstanceConfig();
        ServiceInstanceConfig instanceConfiguration;
        ServiceInstanceConfig serviceInstanceConfig;
        for (AccountType accountType : accountTypes) {
            Iterator<ServiceInstanceConfig> serviceInstanceConfigIterator = exisitingServiceInstancesConfig.iterator();
            while (serviceInstanceConfigIterator.hasNext()) {
                serviceInstanceConfig = serviceInstanceConfigIterator.next();
                if (serviceInstanceConfig.getServiceInstanceConfigurer().equals(accountType)) {
                    instanceConfiguration = createServiceInstanceConfigForAccountControls(service,
                            newAccountControlsServiceConfigMetadata, serviceInstance, accountType);
                    serviceInstance.getServiceInstanceConfig().add(instanceConfiguration);
                    // The break limits the addition to one value per account type per instance.
                    break;
                }
            }
        }
    }
    
    /**
     * Reconciles channel settings the same way as configuration properties; a new property is
     * copied into each channel already configured for each instance, but only when the service had
     * channel settings before.
     */
    private void checkAndUpdateChannelSettings(
            Set<ChannelSettingServiceConfigMetadata> oldChannelSettingServiceConfigMetadata,
            BootstrapServiceXmlBean.ChannelSettings channelSettings, Service service, List<String> changeLogList,
            List<Long> removedConfigPropertyId) throws Exception {
        List<BootstrapServiceXmlBean.ChannelSettings.Property> existingPropertyList = new ArrayList<BootstrapServiceXmlBean.ChannelSettings.Property>();
        List<BootstrapServiceXmlBean.ChannelSettings.Property> newPropertyList = channelSettings.getProperty();
        Iterator<ChannelSettingServiceConfigMetadata> iterator = oldChannelSettingServiceConfigMetadata.iterator();
        while (iterator.hasNext()) {
            ChannelSettingServiceConfigMetadata channelSettingServiceConfigMetadata = iterator.next();
            BootstrapServiceXmlBean.ChannelSettings.Property currentProperty = new BootstrapServiceXmlBean.ChannelSettings.Property();
            currentProperty.setId(channelSettingServiceConfigMetadata.getName());
            // The probe holds only the id, so indexOf relies on Property equality by id.
            int index = newPropertyList.indexOf(currentProperty);
            if (index == -1) {
                logger.debug(currentProperty.getId() + ".. not found so remove.");
                changeLogList.add(currentProperty.getId() + " removed.");
                removedConfigPropertyId.add(channelSettingServiceConfigMetadata.getId());
                continue;
            }
            BootstrapServiceXmlBean.ChannelSettings.Property newProperty = newPropertyList.get(index);
            Assert.isTrue(StringUtils.equals(newProperty.getType(), channelSettingServiceConfigMetadata.getType()),
                    (currentProperty.getId() + "=Property type changing not allowed"));
            if (StringUtils.contains(channelSettingServiceConfigMetadata.getValidation(),
                    REQUIRED_FALSE_JSON_VALIDATION_PATTERN)) {
                boolean hasValue = true;
                if (StringUtils.contains(newProperty.getValidation(), REQUIRED_TRUE_JSON_VALIDATION_PATTERN)) {
                    // validation from required_false to required_true.
                    changeLogList.add(currentProperty.getId() + " validation changed from required false to true");
                    hasValue = checkIfExistingServiceInstaceHasValue(channelSettingServiceConfigMetadata, service);
                }
                Assert.isTrue(
                        hasValue,
                        (currentProperty.getId() + "=Channel Settings Configuration Property: vaidation changed from required false to true"));
            }
            String newValidationJsonString = validationJsonPreprocessor(newProperty.getType(),
                    newProperty.getValidation());
            if (!StringUtils.equals(channelSettingServiceConfigMetadata.getValidation(), newValidationJsonString)) {
                logger.debug(newProperty.getId() + "::existingValidation="
                        + channelSettingServiceConfigMetadata.getValidation());
                logger.debug(newProperty.getId() + "::newValidation=" + newValidationJsonString);
                changeLogList.add(newProperty.getId() + "validation changed. old = "
                        + channelSettingServiceConfigMetadata.getValidation() + ". new="
                        + newValidationJsonString);
                channelSettingServiceConfigMetadata.setValidation(newValidationJsonString);
            }
            // A differing default is replaced and logged.
            if (!StringUtils.equals(newProperty.getDefault(), (channelSettingServiceConfigMetadata.getDefaultVal()))) {
                channelSettingServiceConfigMetadata.setDefaultVal(newProperty.getDefault());
                changeLogList.add("Default value for " + channelSettingServiceConfigMetadata.getName() + " is updated");
            }
            existingPropertyList.add(currentProperty);
            if (!StringUtils.equals(newProperty.getDefault(), (channelSettingServiceConfigMetadata.getDefaultVal()))) {
                channelSettingServiceConfigMetadata.setDefaultVal(newProperty.getDefault());
                changeLogList.add("Default value for " + channelSettingServiceConfigMetadata.getName() + " is updated");
            }
        }
        // New orders continue from the current set size, which includes entries queued for
        // removal.
        int propertyOrder = oldChannelSettingServiceConfigMetadata.size();
        boolean containsExistingChannelProperties = propertyOrder != 0;
        for (BootstrapServiceXmlBean.ChannelSettings.Property channelSettingProperty : newPropertyList) {
            if (!existingPropertyList.contains(channelSettingProperty)) {
                Assert.isTrue(
                        !StringUtils.contains(channelSettingProperty.getValidation(), REQUIRED_TRUE_JSON_VALIDATION_PATTERN),
                        channelSettingProperty.getId() + "=Service Configuration Property: cannot be required field");
                logger.debug(channelSettingProperty.getId() + "...new propery add to the list");
                changeLogList.add(channelSettingProperty.getId() + " new property added");
                ChannelSettingServiceConfigMetadata newChannelSettingServiceConfigMetadata = createChannelSettingServiceConfigMetadata(
                        service, channelSettingProperty);
                newChannelSettingServiceConfigMetadata.setPropertyOrder(propertyOrder++);
                oldChannelSettingServiceConfigMetadata.add(newChannelSettingServiceConfigMetadata);
                ServiceInstanceConfig instanceConfiguration = null;
                
                if (containsExistingChannelProperties) {
                    /**
                     * Find all the channels and if a channel has be already associated with service instance of the
                     * connector then add the property to the config map of the channel
                     */
                    List<Channel> channelList =  channelService.getChannels(); //all channels in the system
                    // Each channel found gets a value for the new property in this instance, with
                    // the channel as its configurer.
                    List<ServiceInstanceConfigurer> targetChannelList;
                    for (ServiceInstance serviceInstance : service.getServiceInstances()) {
                        targetChannelList = checkAndReturnChannelForNewChannelProperties(service, serviceInstance, channelList);
                        /**
                         * create the new property in the config map of each channel that was associated with a provider
                         * instance of the connector
                         */
                        for (ServiceInstanceConfigurer serviceInstanceConfigurer : targetChannelList) {
                            instanceConfiguration = createServiceInstanceConfig(service,
                                    newChannelSettingServiceConfigMetadata, serviceInstance);
                            // Replaces the service configurer that createServiceInstanceConfig
                            // sets by default.
                            instanceConfiguration.setServiceInstanceConfigurer(serviceInstanceConfigurer);
                            serviceInstance.getServiceInstanceConfig().add(instanceConfiguration);
                        }
                    }
                }
            }
        }
        
    }
    
    /**
     * Returns the configurer of each channel that already has values in this instance, taken from
     * the first value the DAO finds for that channel.
     */
    private List<ServiceInstanceConfigurer> checkAndReturnChannelForNewChannelProperties(Service service,
            ServiceInstance serviceInstance, List<Channel> channelList) {
        List<ServiceInstanceConfigurer> targetChannelList = new ArrayList<ServiceInstanceConfigurer>();
        
        for (Channel channel : channelList) {
            List<ServiceInstanceConfig> channelServiceInstanceConfigs = serviceInstanceConfigurationDAO.findByTargetTypeId(channel, serviceInstance);
            if(CollectionUtils.isNotEmpty(channelServiceInstanceConfigs)) {
                targetChannelList.add(channelServiceInstanceConfigs.get(0).getServiceInstanceConfigurer());
            }
        }
        return targetChannelList;
    }
    
    /**
     * True when any authority of the service has the scope name "TENANT"; a null service or one
     * without authorities gives false.
     */
    @Override
    public boolean hasTenantScopedRole(Service service) {
        boolean userLyfeCycleSupported = false;
        if (service != null) {
            List<Authority> authorities = authorityDAO.findByService(service);
            if (CollectionUtils.isNotEmpty(authorities)) {
                for (Authority authority : authorities) {
                    if ("TENANT".equals(authority.getScope().getName())) {
                        userLyfeCycleSupported = true;
                        break;
                    }
                }
            }
        }
        return userLyfeCycleSupported;
    }
    
    /**
     * Updates account configuration: a service without such metadata receives the descriptor's
     * metadata, editor entry included, and nothing else happens; otherwise the stored "EDITOR"
     * record's text is replaced when it differs, or an "EDITOR" metadata entry is added when no
     * records exist, and then the properties are reconciled.
     */
    private void checkAndUpdateAccountConfiguration(BootstrapServiceXmlBean.Bootstrap bootstrap,
            BootstrapServiceXmlBean bootstrapServiceXml, Service service, List<String> changeLogList,
            List<Long> removedConfigPropertyId) throws Exception {
        // updateService calls this only when the account configuration element exists, so the
        // editor is read before the explicit null check below.
        String editor = bootstrap.getAccountConfiguration().getEditor();
        ServiceConfiguration seConfiguration = null;
        // With no stored metadata, the properties are new and nothing is compared against old
        // values.
        if (service.getAccountConfigServiceConfigMetadata().size() == 0) {
            BootstrapServiceXmlBean.Bootstrap.AccountConfiguration accountConfiguration = bootstrap
                    .getAccountConfiguration();
            if (accountConfiguration != null) {
                Set<AccountConfigurationServiceConfigMetadata> accountConfigurationServiceConfigMetadata = populateAccountServiceConfigurationMetaData(
                        accountConfiguration, service);
                if (accountConfigurationServiceConfigMetadata != null) {
                    service.getAccountConfigServiceConfigMetadata().addAll(accountConfigurationServiceConfigMetadata);
                }
            }
        } else {
            // The first record named "EDITOR" holds the editor text written by
            // postProcessServiceDefinition.
            List<ServiceConfiguration> serviceConfigurations = configurerService.findByConfigurer(service);
            if (!CollectionUtils.isEmpty(serviceConfigurations)) {
                
                for (ServiceConfiguration serviceConfiguration : serviceConfigurations) {
                    if ("EDITOR".equals(serviceConfiguration.getName())) {
                        seConfiguration = serviceConfiguration;
                        break;
                    }
                }
                // editor config 
                if(seConfiguration != null && !StringUtils.equals(editor, seConfiguration.getValue())){
                    // Only the text and timestamp change; the record keeps its metadata link.
                    seConfiguration.setUpdatedAt(new Date());
                    seConfiguration.setValue(bootstrap.getAccountConfiguration().getEditor());
                    serviceConfigurationDAO.merge(seConfiguration);
                }
            }
            else {
                // no editor configuration stored yet for this service.
                AccountConfigurationServiceConfigMetadata serviceConfigurationMetadata = new AccountConfigurationServiceConfigMetadata();
                // The editor entry is added only for a non-blank editor, with order 0 whatever the
                // other entries use.
                int propertyOrder = 0;
                if (StringUtils.isNotBlank(bootstrap.getAccountConfiguration().getEditor())) {
                    serviceConfigurationMetadata.setName("EDITOR");
                    serviceConfigurationMetadata.setService(service);
                    serviceConfigurationMetadata.setType("EDITOR");
                    serviceConfigurationMetadata.setValidation(null);
                    serviceConfigurationMetadata.setIsEncrypted(Boolean.FALSE);
                    serviceConfigurationMetadata.setPropertyOrder(propertyOrder++);
                    service.getAccountConfigServiceConfigMetadata().add(serviceConfigurationMetadata);
                }
            }
            // checkAndUpdate the config props
            checkAndUpdateAccountServiceConfigurationProperty(service.getAccountConfigServiceConfigMetadata(),
                    bootstrap.getAccountConfiguration().getProperty(), service, changeLogList, removedConfigPropertyId);
        }
        
    }
    
    /**
     * Reconciles account configuration properties, skipping the "EDITOR" entry: missing ones are
     * queued for removal, type changes and any required false-to-true change are rejected,
     * validations and defaults are refreshed, and new non-required properties are appended.
     */
    private void checkAndUpdateAccountServiceConfigurationProperty(
            Set<AccountConfigurationServiceConfigMetadata> accountConfigurationMetadata,
            List<BootstrapServiceXmlBean.Bootstrap.AccountConfiguration.Property> newPropertyList, Service service,
            List<String> changeLogList, List<Long> removedConfigPropertyId) throws Exception {
        List<BootstrapServiceXmlBean.Bootstrap.AccountConfiguration.Property> existingPropertyList = new ArrayList<BootstrapServiceXmlBean.Bootstrap.AccountConfiguration.Property>();
        Iterator<AccountConfigurationServiceConfigMetadata> iterator = accountConfigurationMetadata.iterator();
        while (iterator.hasNext()) {
            AccountConfigurationServiceConfigMetadata accountConfigurationServiceConfigMetadata = iterator.next();
            if (StringUtils.equals(accountConfigurationServiceConfigMetadata.getName(), "EDITOR")) {
                // ignore the editor property as it is different and need not be updated.
                continue;
            }
            BootstrapServiceXmlBean.Bootstrap.AccountConfiguration.Property currentProperty = new BootstrapServiceXmlBean.Bootstrap.AccountConfiguration.Property();
            currentProperty.setId(accountConfigurationServiceConfigMetadata.getName());
            // The probe holds only the id, so indexOf relies on Property equality by id.
            int index = newPropertyList.indexOf(currentProperty);
            if (index == -1) {
                logger.debug(currentProperty.getId() + ".. not found so remove.");
                changeLogList.add(currentProperty.getId() + " removed.");
                removedConfigPropertyId.add(accountConfigurationServiceConfigMetadata.getId());
                continue;
            }
            BootstrapServiceXmlBean.Bootstrap.AccountConfiguration.Property newProperty = newPropertyList.get(index);
            Assert.isTrue(StringUtils.equals(newProperty.getType(), accountConfigurationServiceConfigMetadata.getType()),
                    (currentProperty.getId() + "=Property type changing not allowed"));
            if (StringUtils.contains(accountConfigurationServiceConfigMetadata.getValidation(),
                    REQUIRED_FALSE_JSON_VALIDATION_PATTERN)) {
                boolean hasValue = true;
                if (StringUtils.contains(newProperty.getValidation(), REQUIRED_TRUE_JSON_VALIDATION_PATTERN)) {
                    // validation from required_false to required_true.
                    changeLogList.add(currentProperty.getId() + " validation changed from required false to true");
                    // Unlike configuration properties, no instance values are checked here: the
                    // change is rejected outright.
                    hasValue = false;
                }
                Assert.isTrue(
                        hasValue,
                        (currentProperty.getId() + ".Account Service Configuration Property: vaidation changed from required false to true"));
            }
            String newValidationJsonString = validationJsonPreprocessor(newProperty.getType(),
                    newProperty.getValidation());
            if (!StringUtils.equals(accountConfigurationServiceConfigMetadata.getValidation(), newValidationJsonString)) {
                logger.debug(newProperty.getId() + "::existingValidation="
                        + accountConfigurationServiceConfigMetadata.getValidation());
                logger.debug(newProperty.getId() + "::newValidation=" + newValidationJsonString);
                changeLogList.add(newProperty.getId() + "validation changed. old = "
                        + accountConfigurationServiceConfigMetadata.getValidation() + ". new="
                        + newValidationJsonString);
                accountConfigurationServiceConfigMetadata.setValidation(newValidationJsonString);
            }
            if (!StringUtils.equals(newProperty.getDefaultVal(), (accountConfigurationServiceConfigMetadata.getDefaultVal()))) {
                accountConfigurationServiceConfigMetadata.setDefaultVal(newProperty.getDefaultVal());
                changeLogList.add("Default value for " + accountConfigurationServiceConfigMetadata.getName() + " is updated");
            }
            existingPropertyList.add(currentProperty);
            
            if (!StringUtils.equals(newProperty.getDefaultVal(), (accountConfigurationServiceConfigMetadata.getDefaultVal()))) {
                accountConfigurationServiceConfigMetadata.setDefaultVal(newProperty.getDefaultVal());
                changeLogList.add("Default value for " + accountConfigurationServiceConfigMetadata.getName() + " is updated");
            }
        }
        
        // New orders continue from the set size, which includes the editor entry and any entries
        // queued for removal.
        int propertyOrder = accountConfigurationMetadata.size();
        for (BootstrapServiceXmlBean.Bootstrap.AccountConfiguration.Property property : newPropertyList) {
            if (!existingPropertyList.contains(property)) {
                Assert.isTrue(!StringUtils.contains(property.getValidation(), REQUIRED_TRUE_JSON_VALIDATION_PATTERN),
                        property.getId() + ".Account Configuration Property: cannot be required field");
                logger.debug(property.getId() + "...new propery add to the list");
                changeLogList.add(property.getId() + " new property added");
                
                // createAccountConfigMetaData already links the service, and the link is set again
                // here.
                AccountConfigurationServiceConfigMetadata metadata = createAccountConfigMetaData(property, service);
                
                metadata.setService(service);
                metadata.setPropertyOrder(propertyOrder++);
                accountConfigurationMetadata.add(metadata);
            }
        }
    }
    
    /**
     * Builds account configuration metadata from one descriptor property; unlike service
     * configuration metadata, the default value is kept even for encrypted properties and no
     * unique flag is set.
     */
    private AccountConfigurationServiceConfigMetadata createAccountConfigMetaData(
            BootstrapServiceXmlBean.Bootstrap.AccountConfiguration.Property property, Service service)
            throws Exception {
        AccountConfigurationServiceConfigMetadata metadata = new AccountConfigurationServiceConfigMetadata();
        metadata.setName(property.getId());
        metadata.setService(service);
        metadata.setType(property.getType());
        metadata.setValidation(validationJsonPreprocessor(property.getType(), property.getValidation()));
        // Anything but a case-insensitive "true" leaves the property unencrypted.
        metadata.setIsEncrypted(Boolean.valueOf(property.getEncrypted()));
        metadata.setDefaultVal(property.getDefaultVal());
        return metadata;
    }
    
}
