/*
 * Plain holder for what a connector is set up with: the service UUID, the instance ID and UUID,
 * and the instance properties keyed by name. Each field has its own getter and setter, with no
 * checks or defaults, so a field that was never set reads as null.
 */
package com.pelvaro.cpbm.platform.admin.service.utils;

import java.util.Map;

/**
 * The configuration a connector factory is initialized with: the service and instance it belongs to
 * and the instance's properties by name.
 */
public class ServiceInstanceConfiguration {

    private String serviceUUID;

    private Long instanceID;

    private String instanceUUID;

    /**
     * The setter keeps the map it is given and the getter returns that same map, so changes made
     * through either one show in this object.
     */
    private Map<String, ServiceInstanceProperty> instanceProperties;

    public String getServiceUUID() {
        return serviceUUID;
    }

    public void setServiceUUID(String serviceUUID) {
        this.serviceUUID = serviceUUID;
    }

    public Long getInstanceID() {
        return instanceID;
    }

    public void setInstanceID(Long instanceID) {
        this.instanceID = instanceID;
    }

    public String getInstanceUUID() {
        return instanceUUID;
    }

    public void setInstanceUUID(String instanceUUID) {
        this.instanceUUID = instanceUUID;
    }

    public Map<String, ServiceInstanceProperty> getInstanceProperties() {
        return instanceProperties;
    }

    public void setInstanceProperties(Map<String, ServiceInstanceProperty> instanceProperties) {
        this.instanceProperties = instanceProperties;
    }
}
