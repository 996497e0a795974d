/*
 * Pairs a user uuid with a service instance uuid as an event payload, which XStream writes under
 * the ServiceUserRegisterEvent alias, and builds equals and hashCode from both fields.
 */
package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("ServiceUserRegisterEvent")
public class ServiceUserRegisterEvent implements EventPayload {

    private String userUuid;

    private String serviceInstanceUuid;



    /**
     * Leaves both uuids null for the setters to fill.
     */
    public ServiceUserRegisterEvent() {

    }

    /**
     * @param userUuid
     * @param serviceInstanceUuid
     */
    public ServiceUserRegisterEvent(String userUuid, String serviceInstanceUuid) {
        // Stores the arguments directly with no null check, so either uuid may be null.
        this.userUuid = userUuid;
        this.serviceInstanceUuid = serviceInstanceUuid;
    }

    /**
     * @return the userUuid
     */
    public String getUserUuid() {
        return userUuid;
    }

    /**
     * @param userUuid
     *            the userUuid to set
     */
    public void setUserUuid(String userUuid) {
        this.userUuid = userUuid;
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

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the service instance uuid before the user uuid; with both null the result is 31 *
        // (31 * 1 + 0) + 0 = 961.
        result = prime * result + ((serviceInstanceUuid == null) ? 0 : serviceInstanceUuid.hashCode());
        result = prime * result + ((userUuid == null) ? 0 : userUuid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a subclass instance never compares equal to this type.
        if (getClass() != obj.getClass())
            return false;
        ServiceUserRegisterEvent other = (ServiceUserRegisterEvent) obj;
        // For each uuid, null on both sides counts as a match, but null on only one side does not.
        if (serviceInstanceUuid == null) {
            if (other.serviceInstanceUuid != null)
                return false;
        } else if (!serviceInstanceUuid.equals(other.serviceInstanceUuid))
            return false;
        if (userUuid == null) {
            if (other.userUuid != null)
                return false;
        } else if (!userUuid.equals(other.userUuid))
            return false;
        return true;
    }


}
