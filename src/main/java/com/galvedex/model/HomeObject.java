/*
 * A plain holder for home dashboard figures, all kept as display strings. The instance counts
 * start at "0" and the spend summary starts null. Area stats live in a map that is created once
 * and exposed only through its getter, so callers fill it by putting AreaStat objects from
 * createAreaStat under keys of their choosing.
 */
package com.galvedex.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Dashboard data for the home page: instance counts, spend summary and usage per dashboard area.
 */
public class HomeObject {

    private String runningInstances = "0";

    private String stoppedInstances = "0";

    private String instances = "0";

    private String spendSummary;

    /**
     * A HashMap, so the order in which areas come out when iterating is not defined.
     */
    private final Map<String, AreaStat> areaStatMap = new HashMap<String, AreaStat>();

    /** Usage of one product shown in a dashboard area. */
    public static class AreaStat {

        /**
         * Final and set only by the constructor.
         */
        private final String name;

        /**
         * Kept as a string, so any formatting of the figure happens before it is set.
         */
        private String usage = "0";

        private String usageUnit;

        public AreaStat(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getUsage() {
            return usage;
        }

        public void setUsage(String usage) {
            this.usage = usage;
        }

        public String getUsageUnit() {
            return usageUnit;
        }

        public void setUsageUnit(String usageUnit) {
            this.usageUnit = usageUnit;
        }
    }

    /** A new, not yet registered stat for the named product. */
    public AreaStat createAreaStat(String name) {
        // Usage starts at "0" and the unit at null until they are set.
        return new AreaStat(name);
    }

    public Map<String, AreaStat> getAreaStatMap() {
        return areaStatMap;
    }

    public String getRunningInstances() {
        return runningInstances;
    }

    public void setRunningInstances(String runningInstances) {
        this.runningInstances = runningInstances;
    }

    public String getStoppedInstances() {
        return stoppedInstances;
    }

    public void setStoppedInstances(String stoppedInstances) {
        this.stoppedInstances = stoppedInstances;
    }

    public String getInstances() {
        return instances;
    }

    public void setInstances(String instances) {
        this.instances = instances;
    }

    public String getSpendSummary() {
        return spendSummary;
    }

    public void setSpendSummary(String spendSummary) {
        this.spendSummary = spendSummary;
    }
}
