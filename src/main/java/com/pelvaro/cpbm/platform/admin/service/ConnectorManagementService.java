/*
 * Declares how connector bundles are registered from their service definition XML, how service
 * instances are added, updated and saved, and how live BaseConnector objects are fetched for them.
 * Several operations report results through a ServiceResponse that the caller passes in, rather
 * than through a return value. Service versions can be recorded from either a parsed
 * BootstrapServiceXmlBean or a raw XML stream.
 */
package com.pelvaro.cpbm.platform.admin.service;

import com.pelvaro.cpbm.platform.admin.service.exceptions.ConnectorManagementServiceException;
import com.pelvaro.cpbm.platform.admin.service.utils.BootstrapServiceXmlBean;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceResponse;
import com.pelvaro.cpbm.platform.spi.BaseConnector;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;
import com.galvedex.model.AccountType;
import com.galvedex.model.Service;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceVersionInfo;
import com.galvedex.service.exceptions.DuplicateValueForUniqueServiceConfigException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;

/**
 * Registers connector bundles from their service definition XML and keeps their live connectors.
 */
public interface ConnectorManagementService {

    /**
     * Both register overloads take the bundle's symbolic name and version; they differ only in
     * whether the definition arrives as a stream or as a string.
     */
    ServiceResponse register(InputStream serviceXmlInputStream, String bundleSymboliName, String bundleVersion);

    ServiceResponse register(String serviceXml, String bundleSymbolicName, String bundleVersion);

    /**
     * The caller's ServiceResponse is filled in rather than returned, and the method may throw any
     * Exception.
     */
    void addInstance(ServiceInstance serviceInstance, ServiceResponse addInstanceresponse,
            List<HashMap<String, Object>> quickProductList) throws Exception;

    void updateInstance(ServiceInstance serviceInstance, ServiceResponse response,
            List<HashMap<String, Object>> quickProductList) throws Exception;

    /**
     * Declares the checked ConnectorManagementServiceException, whose getErrorMessage returns the
     * exception message.
     */
    String validateServiceXml(InputStream xmlInputStream, String bundleSymbolicName, String bundleVersion,
            ServiceResponse response) throws ConnectorManagementServiceException;

    List<BaseConnector> getAllServiceInstances(String serviceUUID);

    List<BaseConnector> getAllServiceInstances(Service service);

    /**
     * The two overloads above return live BaseConnector objects, but this one filters by category
     * and type and returns ServiceInstance models.
     */
    List<ServiceInstance> getAllServiceInstances(String category, String type);

    BaseConnector getServiceInstance(String serviceInstanceUUID);

    BaseConnector getServiceInstanceForEnabledServices(String serviceInstanceUUID);

    void saveServiceInstance(ServiceInstance serviceInstance);

    ServiceInstance getInstance(String instanceUUID);

    BaseConnector getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType serviceCategory);

    String saveServiceType(Service cpservice);

    void enableDisableOSS(String category, boolean actionEnable);

    List<ServiceInstance> getCloudTypeServiceInstances();

    List<ServiceInstance> getOSSTypeServiceInstances();

    List<ServiceInstance> getServiceInstanceByCategory(String category);

    void loadConnectorsToSystem();

    /**
     * Takes the controls as a string-to-string map plus a boolean add flag; callers must handle
     * the checked DuplicateValueForUniqueServiceConfigException.
     */
    boolean addUpdateAccountControlsForInstance(AccountType accountType, ServiceInstance serviceInstance,
            boolean add, Map<String, String> map) throws DuplicateValueForUniqueServiceConfigException;

    void createServiceVersion(Service service, BootstrapServiceXmlBean bootStrapServXmlBean,
            String currentVersion, String previousVersion, List<String> changelogList,
            ServiceVersionInfo.ServiceVersionStatus status);

    void createServiceVersion(Service service, InputStream inputStream, String currentVersion,
            String previousVersion, List<String> changelogList, ServiceVersionInfo.ServiceVersionStatus status);

    JAXBContext getJc();

    BaseConnector getOSSServiceInstance(String instanceUUID);

    List<Service> getServiceByServiceName(String serviceName);

    boolean hasTenantScopedRole(Service service);
}
