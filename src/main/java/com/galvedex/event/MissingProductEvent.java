/*
 * Holds a set of strings as an event payload, which XStream writes under the MissingProductEvent
 * alias, and takes equality and hashing entirely from that set.
 */
package com.galvedex.event;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Set;

@XStreamAlias("MissingProductEvent")
public class MissingProductEvent implements EventPayload {

    Set<String> usagDatas;

    public MissingProductEvent() {
    }

    /**
     * Keeps the caller's set itself rather than a copy, so later changes to that set alter this
     * event's hashCode and equality.
     */
    public MissingProductEvent(Set<String> usageIdWithoutAnyProduct) {
        this.usagDatas = usageIdWithoutAnyProduct;
    }

    /**
     * @return the usagDatas
     */
    public Set<String> getUsagDatas() {
        return usagDatas;
    }

    /**
     * @param usagDatas
     *            the usagDatas to set
     */
    public void setUsagDatas(Set<String> usagDatas) {
        this.usagDatas = usagDatas;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // A null set and an empty set both give 31 * 1 + 0 = 31, yet equals still tells them
        // apart.
        int result = 1;
        result = prime * result + ((usagDatas == null) ? 0 : usagDatas.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MissingProductEvent other = (MissingProductEvent) obj;
        if (usagDatas == null) {
            if (other.usagDatas != null)
                return false;
        } else if (!usagDatas.equals(other.usagDatas))
            return false;
        return true;
    }

}
