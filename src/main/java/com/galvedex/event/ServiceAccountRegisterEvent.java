/*
 * Carries a tenant uuid, a service instance uuid, an account controls string and an
 * enable-all-users flag as an event payload, which XStream writes under the
 * ServiceAccountRegisterEvent alias. Identity rests on the two uuids only, while the string and
 * the flag travel with the event but play no part in equals or hashCode.
 */
package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("ServiceAccountRegisterEvent")
public class ServiceAccountRegisterEvent implements EventPayload {

    private String tenantUuid;

    private String serviceInstanceUuid;
    /**
     * An event built with the no-argument constructor carries the text {} here rather than null,
     * but the four-argument constructor and the setter can still set it to null.
     */
    private String accountControlsConfig = "{}";
    private boolean enableAllUsers = false;

    /**
     * @param tenantUuid
     * @param serviceInstanceUuid
     * @param accountControlsConfig
     * @param enableAllUsers
     */
    public ServiceAccountRegisterEvent(String tenantUuid, String serviceInstanceUuid, String accountControlsConfig,
            boolean enableAllUsers) {
        this.tenantUuid = tenantUuid;
        this.serviceInstanceUuid = serviceInstanceUuid;
        // Takes the argument as given, so passing null here replaces the {} default with null.
        this.accountControlsConfig = accountControlsConfig;
        this.enableAllUsers = enableAllUsers;
    }

    /**
     * Leaves both uuids null and keeps the {} and false defaults.
     */
    public ServiceAccountRegisterEvent() {
    }

    /**
     * @return the serviceInstanceUuid
     */
    public String getServiceInstanceUuid() {
        return serviceInstanceUuid;
    }

    /**
     * @param serviceInstanceUuid
     *            the serviceInstanceUuid to set
     */
    public void setServiceInstanceUuid(String serviceInstanceUuid) {
        this.serviceInstanceUuid = serviceInstanceUuid;
    }

 
    /**
     * @return the tenantUuid
     */
    public String getTenantUuid() {
        return tenantUuid;
    }

    /**
     * @param tenantUuid
     *            the tenantUuid to set
     */
    public void setTenantUuid(String tenantUuid) {
        this.tenantUuid = tenantUuid;
    }

    /**
     * @return the accountControlsConfig
     */
    public String getAccountControlsConfig() {
        return accountControlsConfig;
    }

    /**
     * @param accountControlsConfig
     *            the accountControlsConfig to set
     */
    public void setAccountControlsConfig(String accountControlsConfig) {
        this.accountControlsConfig = accountControlsConfig;
    }

    /**
     * @return the enableAllUsers
     */
    public boolean isEnableAllUsers() {
        return enableAllUsers;
    }

    /**
     * @param enableAllUsers
     *            the enableAllUsers to set
     */
    public void setEnableAllUsers(boolean enableAllUsers) {
        this.enableAllUsers = enableAllUsers;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Only the two uuids feed the hash, in step with equals; with both null the result is 31 *
        // (31 * 1 + 0) + 0 = 961.
        int result = 1;
        result = prime * result + ((serviceInstanceUuid == null) ? 0 : serviceInstanceUuid.hashCode());
        result = prime * result + ((tenantUuid == null) ? 0 : tenantUuid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class, so a subclass instance never equals a plain
        // ServiceAccountRegisterEvent, even with the same uuids.
        if (getClass() != obj.getClass())
            return false;
        ServiceAccountRegisterEvent other = (ServiceAccountRegisterEvent) obj;
        // Two events that differ only in accountControlsConfig or enableAllUsers still compare
        // equal here.
        if (serviceInstanceUuid == null) {
            if (other.serviceInstanceUuid != null)
                return false;
        } else if (!serviceInstanceUuid.equals(other.serviceInstanceUuid))
            return false;
        if (tenantUuid == null) {
            if (other.tenantUuid != null)
                return false;
        } else if (!tenantUuid.equals(other.tenantUuid))
            return false;
        return true;
    }

}
