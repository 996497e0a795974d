package com.pelvaro.cpbm.platform.model;

import java.util.List;

/**
 * A batch of usage records returned by a usage collector, with the marker to resume from.
 */
public class UsageResultSet {

    private final List<UsageData> usageDataList;

    /**
     * Pass this as the marker of the next collect call to resume after this batch.
     */
    private final String lastMarker;

    /**
     * The list is kept as given, so later changes to it show through getUsageDataList.
     */
    public UsageResultSet(List<UsageData> usageDataList, String lastMarker) {
        this.usageDataList = usageDataList;
        this.lastMarker = lastMarker;
    }

    public List<UsageData> getUsageDataList() {
        return usageDataList;
    }

    public String getLastMarker() {
        return lastMarker;
    }
}
