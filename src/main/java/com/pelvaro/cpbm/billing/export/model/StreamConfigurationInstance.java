package com.pelvaro.cpbm.billing.export.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One run of an export stream: its configuration plus the state the stream keeps between batches.
 */
public class StreamConfigurationInstance {

    private final StreamConfiguration streamConfiguration;

    /**
     * A name never stored reads as null, the same as one stored with a null value.
     */
    private final Map<String, Object> streamProperties = new HashMap<String, Object>();

    /**
     * False until set, so a new run never starts complete.
     */
    private boolean complete;

    public StreamConfigurationInstance(StreamConfiguration streamConfiguration) {
        this.streamConfiguration = streamConfiguration;
    }

    public StreamConfiguration getStreamConfiguration() {
        return streamConfiguration;
    }

    public Object getStreamProperty(String name) {
        return streamProperties.get(name);
    }

    /**
     * Replaces any earlier value under the same name.
     */
    public void addStreamProperty(String name, Object value) {
        streamProperties.put(name, value);
    }

    /** Whether the stream has handed out its last batch. */
    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

}
