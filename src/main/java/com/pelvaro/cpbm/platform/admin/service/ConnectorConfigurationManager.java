/*
 * Declares the lookups and updates over registered services, their instances and per-instance
 * configuration, their resource and usage types, and the roles a service definition declares.
 * Roles arrive as the Roles element parsed into BootstrapServiceXmlBean. Callers mostly name a
 * service or instance by a UUID string, while a few operations take galvedex model objects
 * instead. Results come back as model entities, plain string lists, or maps of counts and control
 * values keyed by string.
 */
package com.pelvaro.cpbm.platform.admin.service;

import com.pelvaro.cpbm.platform.admin.service.utils.BootstrapServiceXmlBean.Roles;
import com.pelvaro.cpbm.platform.spi.BaseConnector;
import com.galvedex.model.Service;
import com.galvedex.model.ServiceConfigurationMetadata;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceConfig;
import com.galvedex.model.ServiceInstanceConfigurer;
import com.galvedex.model.ServiceResourceType;
import com.galvedex.model.ServiceResourceTypeGroupComponent;
import com.galvedex.model.ServiceUsageType;
import com.galvedex.model.ServiceUsageTypeUomScale;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads and updates registered services, their instances and configuration, and their roles.
 */
public interface ConnectorConfigurationManager {

    /** Categories a CLOUD type service may declare in its service definition. */
    enum CloudAdapterCategory {
        /**
         * Declared in the order IAAS, PAAS, SAAS, which is also the ordinal order that values()
         * and compareTo follow.
         */
        IAAS, PAAS, SAAS
    }

    List<Service> getAllServices();

    List<String> getServiceUUIDs();

    List<String> getServiceInstanceUUID(String serviceUUID);

    Service getService(String serviceUUID);

    List<Service> getAllServicesByType(String serviceType);

    Set<ServiceConfigurationMetadata> getServiceConfigurationMetaData(String serviceUUID);

    List<ServiceInstance> getServiceInstances(String serviceUUID);

    ServiceInstance getInstance(String instanceUUID);

    /**
     * The three getInstanceConfiguration overloads differ by signature. This one takes only an
     * instance UUID, the next takes an instance object plus a ServiceInstanceConfigurer, and the
     * one with a configName returns a single ServiceInstanceConfig instead of a list.
     */
    List<ServiceInstanceConfig> getInstanceConfiguration(String instanceUUID);

    List<ServiceInstance> getAllServiceInstances();

    void updateServiceInstance(ServiceInstance serviceInstance);

    void updateEventMarker(String serviceInstanceUuid, String marker);

    void saveServiceInstance(ServiceInstance serviceInstance);

    List<ServiceInstance> getAllInstances(String serviceUuid);

    List<Service> getAllServicesByCategory(String category);

    List<Service> getAllEnabledServices(String category);

    ServiceInstance getInstanceByUUID(String instanceUUID);

    ServiceResourceType getServiceResourceTypeById(long id);

    List<String> getAllCategories(String type);

    List<ServiceInstanceConfig> getInstanceConfiguration(ServiceInstance instance, ServiceInstanceConfigurer type);

    Map<String, Integer> getServiceCountPerCategory(List<Service> services);

    void persistCloudServiceRoles(Roles cloudServiceRoles, Map<String, List<String>> profileRoleMapping);

    ServiceInstanceConfig getInstanceConfiguration(String configName, ServiceInstance instance,
            ServiceInstanceConfigurer serviceInstanceConfigurer);

    List<ServiceUsageTypeUomScale> getServiceUsageTypeUomScales(String serviceUuid, String uomName);

    ServiceUsageType getServiceUsageTypeById(long id);

    ServiceResourceType getServiceResourceType(String serviceInstanceUuid, String resourceTypeName);

    List<ServiceResourceTypeGroupComponent> getResourceComponents(String serviceInstanceUuid, String resourceTypeName);

    /**
     * Takes only the instance UUID; the overload below adds tenant and user handles.
     */
    List<ServiceResourceType> getAvailableResourceTypesForSystem(String serviceInstanceUuid);

    List<ServiceResourceType> getAvailableResourceTypes(String serviceInstanceUuid, String tenantHandle,
            String userHandle);

    /**
     * isTenant is a boxed Boolean, so a caller may pass null; each map in the returned list holds
     * string pairs.
     */
    List<Map<String, String>> getApiCredentials(User user, Tenant currentTenant, String password, Locale locale,
            Boolean isTenant);

    Map<String, String> getAccountControls(Tenant tenant, String instanceParam);

    Map<String, String> getUserControls(User user, String instanceParam);

    String getJspPath(Service service);

    String getTermsAndConditions(Service service, Locale locale);

    /**
     * Roles come in three shapes: this flat list of Role entries, a map of role lists keyed by
     * string, and the whole Roles element.
     */
    List<Roles.Role> getRolesForService(Service service);

    Map<String, List<Roles.Role>> getTenantAndGlobalRoles(Service service);

    Roles getRoles(Service service);

    Map<String, Integer> getInstanceCountPerCategoryMap(Map<ServiceInstance, Boolean> serviceInstanceMap);

    List<ServiceUsageType> getUsageTypesWithNoProduct(ServiceInstance instance);

    List<BaseConnector> getEnabledConnectors(List<String> serviceInstanceUuidList);

    /**
     * Same lookup as the overload above, with an explicit rollbackOnException flag.
     */
    List<BaseConnector> getEnabledConnectors(List<String> serviceInstanceUuidList, boolean rollbackOnException);

    String getTermsAndConditions();
}
