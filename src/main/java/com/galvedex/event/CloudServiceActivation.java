/*
 * Carries a cloud service instance uuid and an account uuid as an event payload, which XStream
 * writes under the CloudServiceActivation alias. The two uuids are the whole state: equals,
 * hashCode and toString read only these fields, and either uuid may be null.
 */
package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * The Class CloudServiceActivation.
 * 
 */
@XStreamAlias("CloudServiceActivation")
public class CloudServiceActivation implements EventPayload {

    /** The cloud service instance uuid. */
    private String cloudServiceInstanceUuid;

    /** The acount uuid. */
    private String accountUuid;

    /**
     * Gets the cloud service instance uuid.
     * 
     * @return the cloudServiceInstanceUuid
     */
    public String getCloudServiceInstanceUuid() {
        return cloudServiceInstanceUuid;
    }

    /**
     * 
     * Sets the cloud service instance uuid.
     * 
     * @param cloudServiceInstanceUuid
     *            the cloudServiceInstanceUuid to set
     */
    public void setCloudServiceInstanceUuid(String cloudServiceInstanceUuid) {
        this.cloudServiceInstanceUuid = cloudServiceInstanceUuid;
    }

    /**
     * Gets the acount uuid.
     * 
     * @return the acountUuid
     */
    public String getAccountUuid() {
        return accountUuid;
    }

    /**
     * 
     * Sets the acount uuid.
     * 
     * @param acountUuid
     *            the acountUuid to set
     */
    public void setAcountUuid(String acountUuid) {
        this.accountUuid = acountUuid;
    }

    /**
     * Goes through the setters, so a subclass that overrides either setter also runs that override
     * during construction.
     */
    public CloudServiceActivation(String cloudServiceInstanceUuid, String accountUuid) {
        this.setCloudServiceInstanceUuid(cloudServiceInstanceUuid);
        this.setAcountUuid(accountUuid);
    }

    /**
     * Leaves both uuids null until the setters fill them.
     */
    public CloudServiceActivation() {

    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Folds in each uuid with the factor 31; with both uuids null the result is 31 * (31 * 1 +
        // 0) + 0 = 961.
        int result = 1;
        result = prime * result + ((accountUuid == null) ? 0 : accountUuid.hashCode());
        result = prime * result + ((cloudServiceInstanceUuid == null) ? 0 : cloudServiceInstanceUuid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses instanceof rather than an exact class match, so an instance of a subclass with the
        // same two uuids compares equal.
        if (!(obj instanceof CloudServiceActivation))
            return false;
        CloudServiceActivation other = (CloudServiceActivation) obj;
        // Two null uuids match, but a null on only one side does not.
        if (accountUuid == null) {
            if (other.accountUuid != null)
                return false;
        } else if (!accountUuid.equals(other.accountUuid))
            return false;
        if (cloudServiceInstanceUuid == null) {
            if (other.cloudServiceInstanceUuid != null)
                return false;
        } else if (!cloudServiceInstanceUuid.equals(other.cloudServiceInstanceUuid))
            return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Produces text such as CloudServiceActivation [cloudServiceInstanceUuid=X, acountUuid=Y],
        // where a null uuid appears as the word null.
        builder.append("CloudServiceActivation [cloudServiceInstanceUuid=");
        builder.append(cloudServiceInstanceUuid);
        builder.append(", acountUuid=");
        builder.append(accountUuid);
        builder.append("]");
        return builder.toString();
    }

}
